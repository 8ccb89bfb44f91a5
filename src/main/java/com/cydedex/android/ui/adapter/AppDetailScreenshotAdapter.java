/*
 * Supplies screenshot views for a horizontal strip. All views share a fixed height and a width
 * derived from the screenshot aspect ratio, both computed once in the constructor. Each view gets
 * its URL plus the shared set of click-to-show URLs.
 */
package com.cydedex.android.ui.adapter;

import android.content.Context;
import android.liqu.market.model.ScreenshotInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.android.ui.view.item.AppDetailScreenshotItemView;
import com.cydedex.android.util.MyConvert;

import java.util.HashSet;
import java.util.List;

/**
 * 详情页横排的截图，按截图的宽高比排版
 */
public class AppDetailScreenshotAdapter extends BaseAdapter {

    /** 截图显示的高度（dp） */
    private static final int ITEM_HEIGHT_DP = 200;
    /**
     * Right margin after each screenshot, in dp.
     */
    private static final int ITEM_SPACING_DP = 8;

    private Context mContext;
    private List<String> mUrls;
    private HashSet<String> mClickToShowUrlSet;
    private int mItemWidth;
    private int mItemHeight;

    public AppDetailScreenshotAdapter(Context context, List<String> urls, ScreenshotInfo info,
            HashSet<String> clickToShowUrlSet) {
        mContext = context;
        mUrls = urls;
        mClickToShowUrlSet = clickToShowUrlSet;
        mItemHeight = MyConvert.dp2px(ITEM_HEIGHT_DP);
        if (info != null && info.mWidth > 0 && info.mHeight > 0) {
            // Integer math scaled from the height. For a 1080x1920 screenshot and a 600 px height,
            // 600 * 1080 / 1920 = 337 px.
            mItemWidth = mItemHeight * info.mWidth / info.mHeight;
        } else {
            // 没有尺寸信息时按竖屏 3:5 显示
            mItemWidth = mItemHeight * 3 / 5;
        }
    }

    @Override
    public int getCount() {
        // A null URL list counts as empty.
        return mUrls == null ? 0 : mUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return mUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppDetailScreenshotItemView view;
        // Recycled views already carry their size and margin, so only a newly created view gets
        // layout params.
        if (convertView instanceof AppDetailScreenshotItemView) {
            view = (AppDetailScreenshotItemView) convertView;
        } else {
            view = new AppDetailScreenshotItemView(mContext);
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(mItemWidth, mItemHeight);
            lp.rightMargin = MyConvert.dp2px(ITEM_SPACING_DP);
            view.setLayoutParams(lp);
        }
        view.setData(mUrls.get(position), mClickToShowUrlSet, null);
        return view;
    }
}
