package com.daldanor.azan.zikr.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.daldanor.azan.zikr.R;

/**A simple transformation when swiping pagers views.*/
public class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        // position is the page's offset in page widths: 0 is centred and -1 is one page to the
        // left. At -0.5 the page moves +w/2, its content -w/2 and the header alpha becomes 0.5.
        int pageWidth = view.getWidth();
        View imageView = view.findViewById(R.id.header_image);
        View textView = view.findViewById(R.id.container_lay);

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
        } else if (position <= 0) { // [-1,0]
            // Hold the page in place, slide its content and fade the header in.
            view.setTranslationX(pageWidth * -position);
            // Each view is null-checked, so pages without it are still held in place; their
            // content then scrolls at the normal rate.
            if (textView != null)
                textView.setTranslationX(pageWidth * position);
            if (imageView != null)
                imageView.setAlpha(1 + position);

        } else if (position <= 1) { // (0,1]
            // Hold the page in place, slide its content and fade the header out.
            view.setTranslationX(pageWidth * -position);
            if (textView != null)
                textView.setTranslationX(pageWidth * position);
            if (imageView != null)
                imageView.setAlpha(1 - position);
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
        }
    }
}
