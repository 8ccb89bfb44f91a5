/*
 * Lazily builds and caches two image-loader option sets. The base set caches in memory and on disk
 * and decodes to RGB_565, and the list set copies it and adds a default icon for loading, empty
 * addresses and failures.
 */
package com.cydedex.android.util;

import android.graphics.Bitmap;

import com.cydedex.android.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Universal-Image-Loader 的显示参数
 */
public class DisplayImageOptionsHelper {

    /**
     * Each set is built once under the class lock and then reused by all callers.
     */
    private static DisplayImageOptions sCommonOptions;
    private static DisplayImageOptions sListOptions;

    public static synchronized DisplayImageOptions getCommonDisplayImageOptions() {
        if (sCommonOptions == null) {
            // RGB_565 stores 2 bytes per pixel and has no alpha channel.
            sCommonOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return sCommonOptions;
    }

    /** 应用图标：加载中、地址为空和失败时显示默认图标 */
    public static synchronized DisplayImageOptions getListDisplayImageOptions() {
        if (sListOptions == null) {
            // cloneFrom copies the base settings, so the list set also caches and decodes to
            // RGB_565; calling the other synchronized getter here reuses the lock already held.
            sListOptions = new DisplayImageOptions.Builder()
                    .cloneFrom(getCommonDisplayImageOptions())
                    .showImageOnLoading(R.drawable.ic_icon_default)
                    .showImageForEmptyUri(R.drawable.ic_icon_default)
                    .showImageOnFail(R.drawable.ic_icon_default)
                    .build();
        }
        return sListOptions;
    }
}
