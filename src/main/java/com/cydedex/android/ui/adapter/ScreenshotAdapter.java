/*
 * Supplies one full-size ImageView per screenshot URL and loads each through Glide. Landscape
 * shots are rotated 90 degrees when the device is in portrait so they fill the screen. Orientation
 * is read on each getView, so views bound after a configuration change use the new orientation.
 */
package com.cydedex.android.ui.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.Rotate;
import com.cydedex.android.R;

import java.util.List;

/**
 * 全屏截图，每张占满屏幕
 */
public class ScreenshotAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mUrls;
    private boolean mIsHorizontal;

    /**
     * @param isHorizontal 截图是否为横屏截图；竖屏显示时横屏截图旋转 90 度铺满
     */
    public ScreenshotAdapter(Context context, List<String> urls, boolean isHorizontal) {
        mContext = context;
        mUrls = urls;
        mIsHorizontal = isHorizontal;
    }

    @Override
    public int getCount() {
        // A null URL list gives an empty adapter instead of an exception.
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
        // The inflated layout is an ImageView itself, so a recycled view is cast directly.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.screenshot_item,
                    parent, false);
        }
        // Any orientation other than landscape, undefined included, counts as portrait.
        boolean portrait = mContext.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
        // Portrait shots, and any shot while the device is in landscape, load unrotated.
        if (mIsHorizontal && portrait) {
            Glide.with(mContext).load(mUrls.get(position)).transform(new Rotate(90)).into(imageView);
        } else {
            Glide.with(mContext).load(mUrls.get(position)).into(imageView);
        }
        return imageView;
    }
}
