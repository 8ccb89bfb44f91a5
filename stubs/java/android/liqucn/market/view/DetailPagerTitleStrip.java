// Stand-in for the maker's shared library: the app detail page's tab strip. It highlights the
// selected tab, draws a bar under it that follows the pager, and a tap on a tab turns the pager.
package android.liqucn.market.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class DetailPagerTitleStrip extends LinearLayout {

    private static final int COLOR_SELECTED = 0xFF1E88E5;

    private TextView[] mTabs = new TextView[0];
    private ColorStateList[] mTabColors = new ColorStateList[0];
    private int mCount;
    private int mSelected;
    private int mScrollPosition;
    private float mScrollOffset;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;

    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mScrollPosition = position;
            mScrollOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            mSelected = position;
            mScrollPosition = position;
            mScrollOffset = 0;
            updateTabs();
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public DetailPagerTitleStrip(Context context) {
        this(context, null);
    }

    public DetailPagerTitleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mIndicatorPaint.setColor(COLOR_SELECTED);
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());
    }

    /** Shows the first count tabs (the rest are hidden); a tap on tab i shows page i. */
    public void setTitles(int count, final ViewPager pager, TextView[] tabs) {
        mCount = Math.min(count, tabs.length);
        ColorStateList[] colors = new ColorStateList[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = tabs[i];
            if (tab == null) {
                continue;
            }
            // 同一个 tab 再次传入时保留第一次记下的原色
            boolean known = i < mTabs.length && mTabs[i] == tab && mTabColors[i] != null;
            colors[i] = known ? mTabColors[i] : tab.getTextColors();
            tab.setVisibility(i < mCount ? View.VISIBLE : View.GONE);
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(index);
                }
            });
        }
        mTabs = tabs;
        mTabColors = colors;
        mSelected = 0;
        mScrollPosition = 0;
        mScrollOffset = 0;
        updateTabs();
        invalidate();
    }

    public ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return mOnPageChangeListener;
    }

    private void updateTabs() {
        for (int i = 0; i < mTabs.length; i++) {
            TextView tab = mTabs[i];
            if (tab == null) {
                continue;
            }
            boolean selected = i == mSelected;
            tab.setSelected(selected);
            if (selected) {
                tab.setTextColor(COLOR_SELECTED);
            } else if (mTabColors[i] != null) {
                tab.setTextColor(mTabColors[i]);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount <= 0) {
            return;
        }
        float tabWidth = (float) getWidth() / mCount;
        float left = (mScrollPosition + mScrollOffset) * tabWidth;
        canvas.drawRect(left, getHeight() - mIndicatorHeight, left + tabWidth, getHeight(),
                mIndicatorPaint);
    }
}
