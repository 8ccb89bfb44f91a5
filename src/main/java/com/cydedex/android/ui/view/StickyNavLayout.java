/*
 * Vertical layout of header, navigation bar and content. It measures itself taller than its parent
 * so that scrolling the layout up hides the header down to its minimum height while the bar sticks
 * at the top and the content fills the rest. The intercept handler takes vertical drags upward
 * until the header is hidden, and downward once the header is partly hidden and the content can't
 * scroll further up. onTouchEvent then scrolls by finger deltas and flings through an OverScroller
 * that computeScroll steps. scrollTo clamps every position to 0..getMaxScrollY, and each change is
 * passed to the scroll listener.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.OverScroller;

/**
 * 三个子视图：头部、导航条、内容（ViewPager）。上滑时头部先滚走，导航条停在顶部，
 * 内容占满其余高度。头部的 minHeight 是滚动后仍留出的高度（被标题栏盖住的部分）。
 */
public class StickyNavLayout extends LinearLayout {

    /**
     * Filled by child index in onFinishInflate, so the layout must be inflated with these three
     * children in this order.
     */
    private View mTop;
    private View mNav;
    private View mContent;

    private OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;

    private float mLastX;
    /**
     * Shared by the intercept and touch handlers; the intercept handler resets it when it takes
     * the gesture.
     */
    private float mLastY;
    private boolean mDragging;

    private MyScrollView.OnScrollListener mScrollListener;

    public StickyNavLayout(Context context) {
        this(context, null);
    }

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setScrollListener(MyScrollView.OnScrollListener listener) {
        mScrollListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTop = getChildAt(0);
        mNav = getChildAt(1);
        mContent = getChildAt(2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 内容高度 = 自身高度 - 导航条 - 头部留下的部分，整体高度超出自身，靠滚动露出
        int contentHeight = getMeasuredHeight() - mNav.getMeasuredHeight() - mTop.getMinimumHeight();
        if (contentHeight < 0) {
            contentHeight = 0;
        }
        // Content width is the measured width minus horizontal padding, at an exact height.
        mContent.measure(
                MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(getMeasuredWidth(),
                mTop.getMeasuredHeight() + mNav.getMeasuredHeight() + contentHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // 头部高度变化后把滚动位置限制在新的范围内
        scrollTo(0, getScrollY());
    }

    /** 头部可滚动的最大距离 */
    private int getMaxScrollY() {
        // A header 400px tall with a minimum height of 150 can scroll 250px.
        return Math.max(0, mTop.getMeasuredHeight() - mTop.getMinimumHeight());
    }

    private boolean isTopHidden() {
        return getScrollY() >= getMaxScrollY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mDragging = false;
                // A touch during a fling stops it, so the finger holds the current position.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - mLastX;
                float dy = y - mLastY;
                // Only moves that are mostly vertical and beyond the slop are considered.
                if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
                    boolean up = dy < 0;
                    // 上滑：头部未滚完时由本视图滚动；下滑：内容已到顶且头部未完全露出时由本视图滚动
                    if ((up && !isTopHidden()) || (!up && getScrollY() > 0 && !canContentScrollUp())) {
                        mDragging = true;
                        // Resetting to the current point stops the first scrollBy in onTouchEvent
                        // from jumping by the slop distance.
                        mLastY = y;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        // Otherwise the superclass decides.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Obtained lazily and recycled in endDrag at the end of each gesture.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastY = y;
                // Claiming DOWN keeps the rest of the gesture coming here when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = y - mLastY;
                if (!mDragging && Math.abs(dy) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // The finger moving down (dy > 0) lowers scrollY and reveals the header;
                    // scrollTo clamps the result.
                    scrollBy(0, (int) -dy);
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Velocity in pixels per second, capped at the system maximum.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocityY = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > mMinimumVelocity) {
                        // Negated because moving the finger down must decrease scrollY.
                        fling(-velocityY);
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        // Reports the event as consumed while dragging, even if the superclass declines it.
        return super.onTouchEvent(event) || mDragging;
    }

    private void endDrag() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public void fling(int velocityY) {
        // The fling is bounded vertically to 0..getMaxScrollY and does not move horizontally.
        mScroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, getMaxScrollY());
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Each animation frame moves to the scroller position and requests another frame until
            // the fling ends.
            scrollTo(0, mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, whether from dragging, flinging or layout, is clamped here to
        // 0..getMaxScrollY.
        if (y < 0) {
            y = 0;
        }
        if (y > getMaxScrollY()) {
            y = getMaxScrollY();
        }
        if (y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollListener != null) {
            // Passes only the new vertical offset to the listener.
            mScrollListener.onScroll(t);
        }
    }

    /**
     * 当前页中是否有能继续向上滚动（未到顶）的视图
     */
    private boolean canContentScrollUp() {
        // Content that is not a container is asked directly.
        if (!(mContent instanceof ViewGroup)) {
            return mContent.canScrollVertically(-1);
        }
        ViewGroup pager = (ViewGroup) mContent;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager 中当前显示的页面左边与其滚动位置对齐
            if (page.getVisibility() == VISIBLE && page.getLeft() == pager.getScrollX()
                    && canScrollUp(page)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first over visible descendants; true as soon as any of them can scroll up.
     */
    private static boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && canScrollUp(child)) {
                    return true;
                }
            }
        }
        return false;
    }
}
