/*
 * A thin bar that draws a faint track in the primary color and a solid segment, one third of its
 * width, sweeping left to right; onDraw keeps it moving by scheduling its own redraw every 30 ms.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.cydedex.android.R;

/**
 * 有下载进行时显示的细进度条，一段亮光从左到右循环闪过
 */
public class FlikerProgressBar extends View {

    /**
     * Duration of one sweep, in milliseconds.
     */
    private static final long PERIOD = 1500;

    private Paint mTrackPaint;
    private Paint mLightPaint;

    public FlikerProgressBar(Context context) {
        this(context, null);
    }

    public FlikerProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlikerProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int color = getResources().getColor(R.color.colorPrimary);
        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setColor(color);
        mTrackPaint.setAlpha(0x55);
        mLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLightPaint.setColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is 3 dp, e.g. 6 px at density 2; resolveSize lets an exact or smaller
        // height from the parent win.
        int defHeight = (int) (3 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, mTrackPaint);
        float light = w / 3f;
        // The phase comes from the clock rather than a frame count, so late frames do not slow the
        // sweep.
        float phase = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
        // The left edge runs from -light to w. Example: with w 300, light 100 and phase 0.5, left
        // is 100, so the segment covers 100 to 200.
        float left = -light + (w + light) * phase;
        canvas.drawRect(left, 0, left + light, h, mLightPaint);
        // 只在可见并被绘制时继续下一帧
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(30);
        }
    }
}
