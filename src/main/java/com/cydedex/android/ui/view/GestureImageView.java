/*
 * An ImageView that draws its drawable with its own matrix: fitted inside the view, multiplied by
 * a user zoom mScale between 1 and 4, and shifted by mOffsetX/mOffsetY from the centered position.
 * In onTouchEvent, ScaleGestureDetector and GestureDetector read pinch and drag and change this
 * state directly on the UI thread. A double tap instead hands a timed zoom to mAnimator, whose
 * update calls zoomTo from the animator's thread. For that reason zoomTo, moveBy and the matrix
 * setup in onDraw all synchronize on the view, while mDrawLock and mDrawn separately pair each
 * redraw() with the next onDraw.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、双击放大/还原、放大后拖动的图片; 单击触发 performClick. 双击缩放由 Animator
 * 线程按时间推进, 它通过 redraw()/waitForDraw() 与绘制同步.
 */
public class GestureImageView extends ImageView {
    private static final float MAX_SCALE = 4.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;
    private static final long ZOOM_DURATION = 200;

    private final Object mDrawLock = new Object();
    private boolean mDrawn;
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Zoom relative to the fit scale; zoomTo keeps it between 1 and MAX_SCALE.
     */
    private float mScale = 1.0f;
    /**
     * Pixel shift of the image center from the view center; clampOffsets keeps it within the
     * image's overflow.
     */
    private float mOffsetX;
    private float mOffsetY;
    private Animator mAnimator;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public GestureImageView(Context context) {
        super(context);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(),
                                detector.getFocusY());
                        invalidate();
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging pans only when zoomed in; at scale 1 the fitted image never overflows,
                // so the offsets would clamp to zero anyway.
                if (mScale > 1.0f) {
                    // Scroll distances are old position minus new, so they are negated to move the
                    // image with the finger.
                    moveBy(-distanceX, -distanceY);
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: a zoomed image animates back to 1, otherwise the image zooms to 2x
                // around the tap point.
                animateZoom(mScale > 1.0f ? 1.0f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // 新图片从适配屏幕的大小开始
        mScale = 1.0f;
        mOffsetX = 0;
        mOffsetY = 0;
        super.setImageDrawable(drawable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                && getParent() != null) {
            // 放大或双指操作时不让外层 ViewPager 翻页
            getParent().requestDisallowInterceptTouchEvent(mScale > 1.0f || event.getPointerCount() > 1);
        }
        mScaleDetector.onTouchEvent(event);
        // The gesture detector is skipped while pinching, so a pinch does not also pan or count as
        // a tap.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    synchronized void zoomTo(float scale, float focusX, float focusY) {
        // Clamped before the offset math, so both use the same final scale.
        scale = Math.max(1.0f, Math.min(MAX_SCALE, scale));
        // 缩放时保持焦点下的图片位置不动
        float fx = focusX - getWidth() / 2f;
        float fy = focusY - getHeight() / 2f;
        // Example: with width 1000 and focusX 750, fx is 250. Going from offset 0 at scale 1 to
        // scale 2, the offset becomes 250 - 250 * 2 = -250. The point that was 250 px from the
        // image center is now 500 px from it, so it still lands at fx.
        mOffsetX = fx - (fx - mOffsetX) * scale / mScale;
        mOffsetY = fy - (fy - mOffsetY) * scale / mScale;
        mScale = scale;
        clampOffsets();
    }

    private synchronized void moveBy(float dx, float dy) {
        mOffsetX += dx;
        mOffsetY += dy;
        clampOffsets();
    }

    /**
     * Called only from the synchronized zoomTo and moveBy, so it runs under the same lock.
     */
    private void clampOffsets() {
        Drawable d = getDrawable();
        // With no drawable or no intrinsic size there is nothing to bound, so the offsets reset.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            mOffsetX = 0;
            mOffsetY = 0;
            return;
        }
        float scale = getFitScale(d) * mScale;
        // The image can move by half of its overflow in each direction. Example: a 500 px wide
        // image in a 1000 px view fits at 2; at mScale 2 it is 2000 px wide, so maxX is 500. An
        // axis that does not overflow gets 0 and stays centered.
        float maxX = Math.max(0, (d.getIntrinsicWidth() * scale - getWidth()) / 2f);
        float maxY = Math.max(0, (d.getIntrinsicHeight() * scale - getHeight()) / 2f);
        mOffsetX = Math.max(-maxX, Math.min(maxX, mOffsetX));
        mOffsetY = Math.max(-maxY, Math.min(maxY, mOffsetY));
    }

    private float getFitScale(Drawable d) {
        // Before the first layout the size is 0, so 1 is returned rather than a scale of zero.
        if (getWidth() == 0 || getHeight() == 0) {
            return 1.0f;
        }
        return Math.min((float) getWidth() / d.getIntrinsicWidth(),
                (float) getHeight() / d.getIntrinsicHeight());
    }

    private void animateZoom(final float target, final float focusX, final float focusY) {
        if (mAnimator == null) {
            // Created on the first double tap and reused for later ones.
            mAnimator = new Animator(this, "GestureImageViewAnimator");
            mAnimator.setDaemon(true);
            mAnimator.start();
        }
        // The start scale is taken when the tap happens; the zoom then changes linearly with
        // elapsed time.
        final float start = mScale;
        mAnimator.play(new Animation() {
            private long mElapsed;

            @Override
            public boolean update(GestureImageView view, long msec) {
                mElapsed += msec;
                // Example: zooming from 1 to 2, after 100 ms t is 0.5 and the scale is 1.5.
                // Returning false once t reaches 1 ends the animation.
                float t = Math.min(1.0f, (float) mElapsed / ZOOM_DURATION);
                view.zoomTo(start + (target - start) * t, focusX, focusY);
                return t < 1.0f;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            // Without a usable drawable the ImageView draws as usual, but waiting threads below
            // are still released.
            super.onDraw(canvas);
        } else {
            // Locked so the matrix is built from a scale and offsets that mAnimator's thread is
            // not partway through changing.
            synchronized (this) {
                float scale = getFitScale(d) * mScale;
                mDrawMatrix.setScale(scale, scale);
                // Centers the scaled image, then applies the user offset.
                mDrawMatrix.postTranslate(
                        (getWidth() - d.getIntrinsicWidth() * scale) / 2f + mOffsetX,
                        (getHeight() - d.getIntrinsicHeight() * scale) / 2f + mOffsetY);
            }
            int count = canvas.save();
            canvas.concat(mDrawMatrix);
            d.draw(canvas);
            canvas.restoreToCount(count);
        }
        // Each onDraw marks the frame as drawn and wakes any thread waiting in waitForDraw.
        synchronized (mDrawLock) {
            mDrawn = true;
            mDrawLock.notifyAll();
        }
    }

    /**
     * 由动画线程调用, 请求重绘.
     */
    public void redraw() {
        synchronized (mDrawLock) {
            // Cleared before invalidating, so a later waitForDraw returns early only once a newer
            // onDraw has run.
            mDrawn = false;
        }
        // postInvalidate can be called from a thread other than the UI thread.
        postInvalidate();
    }

    /**
     * 最多等 timeout 毫秒让上次 redraw() 画出来; 超时也返回 true, 不绘制的视图不会卡住动画.
     */
    public boolean waitForDraw(long timeout) throws InterruptedException {
        synchronized (mDrawLock) {
            if (!mDrawn) {
                // A single wait without a loop: a draw, the timeout or a spurious wakeup all end
                // it. If the frame is already drawn, it returns at once.
                mDrawLock.wait(timeout);
            }
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            // Stopped on detach and cleared, so a later double tap starts a fresh one.
            mAnimator.finish();
            mAnimator = null;
        }
        super.onDetachedFromWindow();
    }
}
