package com.cydedex.android.cache;

import android.content.Context;
import android.liqucn.util.LQLog;
import android.liqucn.util.NetworkUtil;

import com.cydedex.android.cache.exception.CacheException;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Downloads one request on the ThreadManager pool of its type and reports to the CacheManager.
 * start() while a run is pending or running does nothing; after cancel() no callback is made.
 */
class DownloadTask implements Runnable {

    private final Context mContext;

    private final CacheManager mManager;

    private final RequestInfo mInfo;

    private Future<?> mFuture;

    private boolean mRunning;

    /**
     * Written under the lock by cancel() but read without it on the worker thread, hence volatile.
     */
    private volatile boolean mCancelled;

    DownloadTask(Context context, CacheManager mgr, RequestInfo info) {
        mContext = context;
        mManager = mgr;
        mInfo = info;
    }

    /**
     * mRunning blocks a second submit. run() clears it at the end, so a finished task may be
     * started again.
     */
    synchronized void start() {
        if (mRunning || mCancelled) {
            return;
        }
        mRunning = true;
        mFuture = ThreadManager.getExecutor(mInfo.mType).submit(this);
    }

    /**
     * cancel(true) interrupts a running worker. A task not yet started is never submitted after
     * this.
     */
    synchronized void cancel() {
        mCancelled = true;
        if (mFuture != null) {
            mFuture.cancel(true);
        }
    }

    @Override
    public void run() {
        try {
            download();
        } finally {
            synchronized (this) {
                mRunning = false;
            }
        }
    }

    private void download() {
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            if (!mCancelled) {
                mManager.onDownloadFailed(mInfo, new CacheException(CacheException.ERROR_CODE_NOT_NETWORK, "network is not available", null));
            }
            return;
        }
        Downloader downloader = new Downloader(mContext);
        File file;
        try {
            String url = Helpers.decodeUrl(mContext, mManager, mInfo);
            file = downloader.downloadFile(mInfo, url);
        } catch (RuntimeException e) {
            LQLog.logE("download error: " + mInfo.mUri, e);
            if (!mCancelled) {
                mManager.onDownloadFailed(mInfo, new CacheException(CacheException.ERROR_CODE_UNKNOWN_ERROR, e.toString(), null));
            }
            return;
        }
        // A cancelled run removes what it fetched and reports nothing.
        if (mCancelled) {
            if (file != null) {
                file.delete();
            }
            return;
        }
        int status = downloader.getStatusCode();
        // Status 0 means no response came; that case falls through to the file check below.
        if (status != 0 && (status < 200 || status >= 300)) {
            mManager.onDownloadFailed(mInfo, new CacheException(CacheException.ERROR_CODE_ILLEGAL_RESPONSE, "http status code " + status, null));
        } else if (file == null || !file.exists() || file.length() <= 0) {
            if (file != null) {
                file.delete();
            }
            // Null, missing or empty file: reported without a CacheException.
            mManager.onDownloadFailed(mInfo);
        } else {
            mManager.onDownloadSuccess(mInfo, file);
            // A body that was not kept (rejected or not to be cached) is not needed once it is
            // translated; a file result stays, as its Uri is the result.
            if (mInfo.mType != ResType.file && !CacheFiles.isCacheFile(mContext, mInfo, file)) {
                file.delete();
            }
        }
    }

}
