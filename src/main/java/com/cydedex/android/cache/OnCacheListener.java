package com.cydedex.android.cache;

import com.cydedex.android.cache.exception.CacheException;

/**
 * Result is a String for ResType.api and a Drawable for ResType.image.
 */
public interface OnCacheListener {

    void onCacheSuccess(int requestId, RequestInfo info, Object result);

    /**
     * An error code below zero means a client-side failure.
     */
    void onCacheFailed(int requestId, RequestInfo info, CacheException e);

}
