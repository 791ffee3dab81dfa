/*
 * A LinearLayout that measures itself square. In portrait the width spec is passed for both
 * dimensions, and in landscape the height spec is.
 */
package com.daldanor.azan.zikr.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {

    /**
     * Captured when the view is constructed, so later orientation changes are seen only by a newly
     * built view.
     */
    private Configuration configuration = getResources().getConfiguration();

    public SquareLinearLayout(Context context) {
        this(context, null);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch(configuration.orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
                break;

            // An orientation other than portrait or landscape, such as undefined, throws an
            // AssertionError during measure.
            default: throw new AssertionError("This should not be the case.");
        }
    }
}
