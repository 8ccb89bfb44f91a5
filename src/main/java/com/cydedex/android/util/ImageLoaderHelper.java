package com.cydedex.android.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Universal-Image-Loader 封装，第一次使用时初始化
 */
public class ImageLoaderHelper {

    public static void displayListImage(String url, ImageView imageView, ImageLoadingListener listener) {
        displayImage(url, imageView, listener, DisplayImageOptionsHelper.getListDisplayImageOptions());
    }

    public static void displayImage(String url, ImageView imageView, ImageLoadingListener listener,
            DisplayImageOptions options) {
        getImageLoader(imageView.getContext()).displayImage(url, imageView, options, listener);
    }

    private static synchronized ImageLoader getImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return loader;
    }
}
