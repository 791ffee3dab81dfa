// Stand-in for arclayout (com.ogaclejapan.arclayout): children evenly on the top half circle.
package com.ogaclejapan.arclayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Size 2·radius × radius. The visible children are centred on points of a half circle of radius
 * axisRadius around the bottom centre, evenly spaced from left to right (angle step 180°/n, the
 * first half a step from the left end).
 */
public class ArcLayout extends ViewGroup {

    private int radius;
    private int axisRadius;

    public ArcLayout(Context context) {
        super(context);
    }

    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(int radius) {
        this.radius = radius;
        requestLayout();
    }

    public void setAxisRadius(int axisRadius) {
        this.axisRadius = axisRadius;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(2 * radius, radius);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) n++;
        }
        int cx = (r - l) / 2;
        int cy = b - t;
        int k = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            double angle = Math.PI + (k++ + 0.5) * Math.PI / n;
            int x = cx + (int) Math.round(axisRadius * Math.cos(angle));
            int y = cy + (int) Math.round(axisRadius * Math.sin(angle));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
        }
    }
}
