/*
 * Routes image display through the Universal-Image-Loader singleton: displayListImage supplies the
 * list display options and hands off to displayImage, which passes url, view, options and listener
 * to ImageLoader.displayImage, with options before listener in the library's order.
 */
package com.cydedex.android.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Universal-Image-Loader 封装 (MarketApplication 启动时已初始化)
 */
public class ImageLoaderHelper {

    public static void displayListImage(String url, ImageView imageView, ImageLoadingListener listener) {
        displayImage(url, imageView, listener, DisplayImageOptionsHelper.getListDisplayImageOptions());
    }

    public static void displayImage(String url, ImageView imageView, ImageLoadingListener listener,
            DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(url, imageView, options, listener);
    }
}
