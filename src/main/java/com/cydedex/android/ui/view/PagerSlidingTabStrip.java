/*
 * A scrollable row of TextView tabs bound to a ViewPager, with a line drawn under the current tab.
 * setViewPager registers mPageListener and builds the tabs from the adapter's page titles. From
 * then on the pager's scroll callbacks keep mCurrentPosition and mCurrentPositionOffset up to
 * date, scroll the strip to center the moving tab and trigger a redraw. onDraw reads those two
 * fields to place the indicator between the current and next tab, and each tab's selected state
 * drives its text color.
 */
package com.cydedex.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.android.R;

/**
 * ViewPager 的标签栏：标题取自 PagerAdapter.getPageTitle，当前页下方画指示线
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /** 标签不多于这个数时平分宽度 */
    private static final int MAX_EXPAND_TABS = 4;

    /**
     * Holds one tab per page in page order, so a child's index equals its page position.
     */
    private LinearLayout mTabsContainer;
    private ViewPager mPager;
    private int mCurrentPosition;
    /**
     * Fraction, from 0 to 1, of the way from mCurrentPosition to the next page.
     */
    private float mCurrentPositionOffset;
    private Paint mIndicatorPaint;
    private int mIndicatorHeight;
    private int mTabPadding;

    private ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the visible area, so during a swipe back it is
            // the lower page and the offset runs downward.
            mCurrentPosition = position;
            mCurrentPositionOffset = positionOffset;
            scrollToChild(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateSelection(position);
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stretches mTabsContainer to the strip's width, so that with few tabs the weighted tabs
        // fill it.
        setFillViewport(true);
        // Needed because a ViewGroup skips onDraw by default, and the indicator is drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mTabsContainer);

        float density = getResources().getDisplayMetrics().density;
        mIndicatorHeight = (int) (2 * density);
        mTabPadding = (int) (16 * density);
        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint.setColor(getResources().getColor(R.color.colorPrimary));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // The pager's adapter must exist before binding, because the tabs are built from it right
        // away.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Removing first means calling this again with the same pager does not register the
        // listener twice.
        pager.removeOnPageChangeListener(mPageListener);
        pager.addOnPageChangeListener(mPageListener);
        notifyDataSetChanged();
    }

    /**
     * Reads mPager, so setViewPager must have run first; each call rebuilds every tab from
     * scratch.
     */
    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // With four or fewer pages, every tab gets weight 1 and width 0 and they share the
            // width equally; with more, tabs wrap their text and the strip scrolls.
            addTab(i, adapter.getPageTitle(i), count <= MAX_EXPAND_TABS);
        }
        mCurrentPosition = mPager.getCurrentItem();
        // The offset is reset so the indicator sits fully under the current tab until the next
        // scroll callback.
        mCurrentPositionOffset = 0;
        updateSelection(mCurrentPosition);
    }

    private void addTab(final int position, CharSequence title, boolean expand) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // A color state list, so the text color follows the selected state set in updateSelection.
        tab.setTextColor(getResources().getColorStateList(R.color.top_category_scroll_text_color_day));
        tab.setPadding(mTabPadding, 0, mTabPadding, 0);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the page makes the pager report scrolling and selection back through
                // mPageListener, which moves the indicator.
                mPager.setCurrentItem(position);
            }
        });
        LinearLayout.LayoutParams lp = expand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Inserted at position, which matches the append order used by notifyDataSetChanged.
        mTabsContainer.addView(tab, position, lp);
    }

    private void updateSelection(int position) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            // Marks only the tab at position as selected.
            mTabsContainer.getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    private void scrollToChild(int position, float offset) {
        View tab = mTabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Centers the tab, shifted along by the swipe fraction. Example: tab left 400, width 100,
        // offset 0.5 and strip width 360 give 400 + 50 - 130 = 320.
        int target = tab.getLeft() + (int) (tab.getWidth() * offset) - (getWidth() - tab.getWidth()) / 2;
        // Negative targets near the start are clamped to 0; HorizontalScrollView's scrollTo limits
        // the far end.
        scrollTo(Math.max(target, 0), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View current = mTabsContainer.getChildAt(mCurrentPosition);
        // With no tabs, or a position out of range, no indicator is drawn.
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        // Slides both edges toward the next tab. Example: a current tab from 0 to 100, a next tab
        // from 100 to 250 and offset 0.4 give an indicator from 40 to 160. On the last tab there
        // is no next tab, so the indicator stays put.
        if (mCurrentPositionOffset > 0f && next != null) {
            left = left + (next.getLeft() - left) * mCurrentPositionOffset;
            right = right + (next.getRight() - right) * mCurrentPositionOffset;
        }
        int height = getHeight();
        // Drawn along the bottom edge, mIndicatorHeight (2 dp) tall, in the container's
        // coordinates.
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
    }
}
