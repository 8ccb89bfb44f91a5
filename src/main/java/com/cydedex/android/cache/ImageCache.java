package com.cydedex.android.cache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;

import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.cache.exception.CacheException;

import java.io.File;

/**
 * Images in a memory LRU, loaded through CacheManager (which keeps the files on disk).
 */
public class ImageCache {

    public interface OnIconLoadCompleteListener {
        void onLoadComplete(String url, boolean success, Drawable drawable);
    }

    /**
     * Sized in bytes and capped at one eighth of the heap; e.g. a 256 MB heap gives 32 MB. min
     * keeps the int cast from overflowing.
     */
    private static final LruCache<String, BitmapDrawable> sMemoryCache = new LruCache<String, BitmapDrawable>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {

        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            return value.getBitmap().getByteCount();
        }
    };

    private ImageCache() {
    }

    /**
     * 仅查内存, 没有时返回null
     */
    public static BitmapDrawable get(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return sMemoryCache.get(url);
    }

    /**
     * Returns the image if it is in memory. Otherwise, when load is true, requests it and returns
     * null; the listener (may be null) hears the result on the caller's looper.
     */
    public static Drawable get(Context context, final String url, final OnIconLoadCompleteListener listener, boolean load) {
        BitmapDrawable drawable = get(url);
        // An empty url is never requested. With load false, a miss just returns null.
        if (drawable != null || TextUtils.isEmpty(url) || !load) {
            return drawable;
        }
        // Equal image requests for one url share one download and one cache entry.
        CacheManager.getInstance(context).register(0, ApiRequest.getImageRequest(url), new OnCacheListener() {

            @Override
            public void onCacheSuccess(int requestId, RequestInfo info, Object result) {
                BitmapDrawable drawable = null;
                // A result without a bitmap is reported as a failure and is not cached.
                if (result instanceof BitmapDrawable && ((BitmapDrawable) result).getBitmap() != null) {
                    drawable = (BitmapDrawable) result;
                    sMemoryCache.put(url, drawable);
                }
                if (listener != null) {
                    listener.onLoadComplete(url, drawable != null, drawable);
                }
            }

            @Override
            public void onCacheFailed(int requestId, RequestInfo info, CacheException e) {
                if (listener != null) {
                    listener.onLoadComplete(url, false, null);
                }
            }
        });
        return null;
    }

    /**
     * The cached file of url, or null. Reads the cache index, so call it off the main thread.
     */
    public static File getImageFile(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Builds the same request as loading does, so it finds the file a load stored.
        return CacheFiles.getCacheFile(context, CacheManager.getInstance(context), ApiRequest.getImageRequest(url));
    }

}
