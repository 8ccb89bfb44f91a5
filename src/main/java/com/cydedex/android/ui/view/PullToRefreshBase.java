/*
 * Stacks a header TextView under a child view that the subclass builds. On a downward drag that
 * starts while the subclass reports the child at its top, it slides the child down by half the
 * finger travel to reveal the header. Releasing past the header height pins the child one header
 * height down and calls onPullDownToRefresh; the child stays there until onRefreshComplete resets
 * it, and shorter drags snap back. Separately, the subclass reports last-item visibility, and a
 * change to visible posts onPullUpToRefresh. The mode gates both directions, and the intercept and
 * touch handlers share mInitialY, mIsBeingDragged and mPullDistance.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydedex.android.R;

/**
 * 下拉刷新容器: 可刷新的视图盖在提示头上, 下拉时把它向下平移露出提示头 (不改变大小, 不重新布局).
 * 在列表顶部下拉并松开超过提示头高度时回调 onPullDownToRefresh, 滚动到列表末尾时回调
 * onPullUpToRefresh (由子类报告末尾).
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    /**
     * DISABLED allows neither direction and BOTH allows both; the two checks below are the only
     * way the mode is consulted.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean canPullDown() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean canPullUp() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Divides finger travel into pull distance, so a 100px drag gives a pull distance of 50px.
     */
    private static final float FRICTION = 2.0f;

    private Mode mMode = Mode.PULL_FROM_START;
    private T mRefreshableView;
    private TextView mHeaderView;
    private OnRefreshListener2<T> mOnRefreshListener;
    private int mTouchSlop;
    private int mHeaderHeight;
    private float mInitialY;
    /**
     * Pull distance after friction, in pixels; it is kept unclamped here and only the translation
     * is capped, in setPullDistance.
     */
    private int mPullDistance;
    private boolean mIsBeingDragged;
    /**
     * Last reported visibility of the last item, so only a change from invisible to visible fires
     * a pull-up.
     */
    private boolean mEndReached;

    /**
     * Mode and listener are checked again when the runnable runs, because either may change
     * between post and execution.
     */
    private final Runnable mPullUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMode.canPullUp() && mOnRefreshListener != null) {
                mOnRefreshListener.onPullUpToRefresh(PullToRefreshBase.this);
            }
        }
    };

    public PullToRefreshBase(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 48dp header height; at density 2.0 this is 96px, which is also the release threshold for
        // refreshing.
        mHeaderHeight = (int) (48 * getResources().getDisplayMetrics().density);
        mHeaderView = new TextView(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderView.setText(R.string.ptr_pull_label);
        mHeaderView.setVisibility(INVISIBLE);
        // The header is added first, so the refreshable view added after it draws on top and
        // covers it until translated down.
        addView(mHeaderView, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight, Gravity.TOP));
        // Called from the constructor, so it runs before any field initializers of the subclass
        // have been applied.
        mRefreshableView = createRefreshableView(context);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context);

    /**
     * 可刷新视图已在顶部, 可以开始下拉.
     */
    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * 收起提示头; 之后再次滚动到末尾会重新触发上拉.
     */
    public void onRefreshComplete() {
        mIsBeingDragged = false;
        mEndReached = false;
        // Moves the child back to zero translation and hides the header.
        setPullDistance(0);
        mHeaderView.setText(R.string.ptr_pull_label);
    }

    /**
     * 子类在每次滚动时报告最后一项是否可见; 由不可见变为可见时算作到达末尾. 回调放到下一轮消息,
     * 不在布局过程中加载.
     */
    protected void onLastItemVisible(boolean visible) {
        // Edge detection: two visible reports in a row give false, but once onRefreshComplete
        // clears the flag, a still-visible last item fires again on the next report.
        boolean reached = visible && !mEndReached;
        mEndReached = visible;
        if (reached && mMode.canPullUp()) {
            // Removing before posting keeps at most one pending callback when several reports
            // arrive before it runs.
            removeCallbacks(mPullUpRunnable);
            post(mPullUpRunnable);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mMode.canPullDown()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move beyond the touch slop counts, and only at the top; upward
                // moves stay with the child.
                if (!mIsBeingDragged && event.getY() - mInitialY > mTouchSlop
                        && isReadyForPullStart()) {
                    mIsBeingDragged = true;
                }
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the child, so the following events
        // arrive in onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mMode.canPullDown()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 列表没有消费按下事件(例如空列表)时从这里开始跟踪
                mInitialY = event.getY();
                // DOWN is claimed only at the top, so the later MOVE events reach this method only
                // when a pull can start.
                return isReadyForPullStart();
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && event.getY() - mInitialY > mTouchSlop
                        && isReadyForPullStart()) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    // Distance is measured from the DOWN point, not from where the slop was
                    // crossed; 150px of travel gives 75, and upward travel clamps to 0.
                    setPullDistance(Math.max(0, (int) ((event.getY() - mInitialY) / FRICTION)));
                    // The label switches once the pull reaches the header height, the same
                    // threshold used on release.
                    mHeaderView.setText(mPullDistance >= mHeaderHeight
                            ? R.string.ptr_release_label : R.string.ptr_pull_label);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // CANCEL never refreshes, and neither does a release with no listener; both
                    // snap back.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && mPullDistance >= mHeaderHeight && mOnRefreshListener != null) {
                        // Keeps the header showing until onRefreshComplete is called.
                        setPullDistance(mHeaderHeight);
                        mHeaderView.setText(R.string.ptr_refreshing_label);
                        mOnRefreshListener.onPullDownToRefresh(this);
                    } else {
                        setPullDistance(0);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void setPullDistance(int distance) {
        mPullDistance = distance;
        // Translation is capped at twice the header height: a 300px pull with a 96px header moves
        // the view 192px while mPullDistance stays 300.
        mRefreshableView.setTranslationY(Math.min(distance, mHeaderHeight * 2));
        mHeaderView.setVisibility(distance > 0 ? VISIBLE : INVISIBLE);
    }
}
