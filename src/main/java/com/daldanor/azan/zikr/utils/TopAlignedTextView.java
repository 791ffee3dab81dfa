/*
 * A text view that measures and draws only the ink bounds of its text, so the glyphs touch the
 * view's top and left edges. onMeasure and onDraw both call updateTextBounds to refresh the shared
 * Rect first. onDraw then paints the text itself, without TextView's own drawing.
 */
package com.daldanor.azan.zikr.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TopAlignedTextView extends AppCompatTextView
{
    private final Paint paint = new Paint();
    private final Rect textBounds = new Rect();

    public TopAlignedTextView(Context context)
    {
        super(context);
    }

    public TopAlignedTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TopAlignedTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        String text = updateTextBounds();

        int left = textBounds.left;
        int bottom = textBounds.bottom;

        // Bounds are relative to the baseline, with a negative top. For example, left 2, top -30
        // and bottom 8 become 0 to 38 after the shift, and drawing at x=-2, y=38-8=30 puts the top
        // of the ink at 0.
        textBounds.offset(-textBounds.left, -textBounds.top);

        paint.setAntiAlias(true);
        paint.setColor(getCurrentTextColor());

        canvas.drawText(text, -left, textBounds.bottom - bottom, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        updateTextBounds();

        // Height is the ink height, 30+8=38 in that example; empty text gives a width of 0 plus 1.
        setMeasuredDimension(textBounds.width() + 1, -textBounds.top + textBounds.bottom);
    }

    private String updateTextBounds()
    {
        String text = getText().toString();
        int length = text.length();

        paint.setTypeface(getTypeface());
        paint.setTextSize(getTextSize());
        paint.getTextBounds(text, 0, length, textBounds);
        // Forces a zero width for empty text so the measured width comes out as 1.
        if(length == 0)
            textBounds.right = textBounds.left;
        return text;
    }
}
