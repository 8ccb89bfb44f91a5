/*
 * Holds one listener's interest in a request: the request, notify id, listener and delivery mode,
 * plus the result slot CacheManager fills before dispatch. Equality and hash cover the four fixed
 * fields but not mResult, so a repeated registration with the same values takes one slot in a
 * listener set.
 */
package com.cydedex.android.cache;

import org.apache.http.util.LangUtils;

public final class CacheNote {

    final OnCacheListener mCacheListener;

    final int mNotifyID;

    /**
     * Written by CacheManager just before each callback and read when the message is handled.
     */
    Object mResult;

    final boolean mInUIThread;

    final RequestInfo mInfo;

    CacheNote(RequestInfo info, int mNotifyID, OnCacheListener cacheListener, boolean mInUIThread) {
        super();
        this.mInfo = info;
        this.mNotifyID = mNotifyID;
        this.mCacheListener = cacheListener;
        this.mInUIThread = mInUIThread;
    }

    /**
     * Null or any non-CacheNote object yields false through the caught exception.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        try {
            CacheNote note = (CacheNote) obj;
            if (!LangUtils.equals(mInfo, note.mInfo))
                return false;
            if (mNotifyID != note.mNotifyID) {
                return false;
            }
            if (mInUIThread != note.mInUIThread) {
                return false;
            }
            if (!LangUtils.equals(mCacheListener, note.mCacheListener)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int hashCode() {
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, mInfo);
        hash = LangUtils.hashCode(hash, mNotifyID);
        hash = LangUtils.hashCode(hash, mInUIThread);
        hash = LangUtils.hashCode(hash, mCacheListener);
        return hash;
    }

}
