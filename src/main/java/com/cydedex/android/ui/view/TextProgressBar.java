/*
 * Horizontal progress bar that draws a caller-set line of text centered over the bar, after the
 * normal drawing, with a 14sp dark gray anti-aliased paint.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * 横向进度条，中间显示一行文字（如下载进度）
 */
public class TextProgressBar extends ProgressBar {

    private String mText = "";
    private Paint mPaint;
    private Rect mBounds = new Rect();

    public TextProgressBar(Context context) {
        this(context, null);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        // Defaults to the platform's horizontal progress bar style.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xFF333333);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        // Null becomes an empty string, and invalidate schedules a redraw with the new text.
        mText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.getTextBounds(mText, 0, mText.length(), mBounds);
        // Subtracting bounds.left allows for the glyph side bearing, so the drawn ink, not the
        // text origin, is centered.
        float x = (getWidth() - mBounds.width()) / 2f - mBounds.left;
        // drawText takes a baseline and the bounds are relative to it: with height 40 and bounds
        // top -14, bottom 2 (centerY -6), the baseline is 26.
        float y = getHeight() / 2f - mBounds.centerY();
        canvas.drawText(mText, x, y, mPaint);
    }
}
