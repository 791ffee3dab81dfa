// Stand-in for material-intro (com.heinrichreimersoftware.materialintro): a pager of slides with Back/Next buttons.
package com.heinrichreimersoftware.materialintro.app;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.heinrichreimersoftware.materialintro.slide.Slide;

import java.util.ArrayList;
import java.util.List;

/**
 * Slides are shown in the order added. A slide built with canGoForward(false) blocks the forward
 * swipe and the Next button; nextSlide() still advances. Leaving the last slide finishes with
 * RESULT_OK. Activity results and permission results reach the fragments unchanged.
 */
public class IntroActivity extends AppCompatActivity {

    /** Fixed pager id, so the pager's fragments are found again after recreation. */
    private static final int PAGER_ID = 0x00a1b2c3;

    private final List<Slide> slides = new ArrayList<Slide>();
    private ViewPager pager;
    private Button back;
    private Button next;
    private boolean backVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = new SlidePager(this);
        pager.setId(PAGER_ID);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position).getFragment();
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                update();
            }
        });

        back = new Button(this);
        back.setText("\u2190");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = pager.getCurrentItem();
                if (i > 0 && slides.get(i).canGoBackward()) pager.setCurrentItem(i - 1);
            }
        });
        next = new Button(this);
        next.setText("\u2192");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slides.get(pager.getCurrentItem()).canGoForward()) nextSlide();
            }
        });

        // The pager does not mirror for right-to-left text, so neither do the buttons.
        FrameLayout bar = new FrameLayout(this);
        bar.addView(back, new FrameLayout.LayoutParams(-2, -2, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        bar.addView(next, new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    public void addSlide(Slide slide) {
        slides.add(slide);
        pager.getAdapter().notifyDataSetChanged();
        update();
    }

    public void setButtonBackVisible(boolean visible) {
        backVisible = visible;
        if (!slides.isEmpty()) update();
    }

    /** Advances even from a slide that blocks going forward; on the last slide finishes with RESULT_OK. */
    public void nextSlide() {
        int i = pager.getCurrentItem();
        if (i + 1 < slides.size()) {
            pager.setCurrentItem(i + 1);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void update() {
        int i = pager.getCurrentItem();
        Slide slide = slides.get(i);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, slide.getBackground())));
        if (Build.VERSION.SDK_INT >= 21 && slide.getBackgroundDark() != 0) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, slide.getBackgroundDark()));
        }
        back.setVisibility(backVisible && i > 0 && slide.canGoBackward() ? View.VISIBLE : View.INVISIBLE);
        next.setEnabled(slide.canGoForward());
    }

    /** Holds the finger at its start point while it moves towards a blocked direction (left = forward). */
    private class SlidePager extends ViewPager {

        private float downX;

        SlidePager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            MotionEvent e = clamp(ev);
            boolean result = super.onInterceptTouchEvent(e);
            e.recycle();
            return result;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            MotionEvent e = clamp(ev);
            boolean result = super.onTouchEvent(e);
            e.recycle();
            return result;
        }

        private MotionEvent clamp(MotionEvent ev) {
            MotionEvent e = MotionEvent.obtain(ev);
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
            } else if (!slides.isEmpty()) {
                Slide slide = slides.get(getCurrentItem());
                float dx = ev.getX() - downX;
                if (dx < 0 && !slide.canGoForward() || dx > 0 && !slide.canGoBackward()) e.setLocation(downX, ev.getY());
            }
            return e;
        }
    }
}
