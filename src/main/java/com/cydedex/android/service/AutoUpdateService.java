/*
 * Starts downloads for every pending update the user enabled for automatic updating, and stops
 * itself once none of those downloads is still queued, running or paused. Each start command reads
 * the auto-update table and walks the shared update list on a worker thread, collecting the ids of
 * downloads that started. It then switches to the main thread to watch the download provider and
 * re-check on every change. The id set is the state shared between the download callbacks and the
 * stop check.
 */
package com.cydedex.android.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cydedex.android.database.DatabaseHelper;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.ui.util.Helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 自动更新：下载自动更新表中有更新的应用（有补丁时下载补丁），全部下载结束后停止
 */
public class AutoUpdateService extends Service {

    /**
     * Ids of downloads this service started. It is guarded by its own lock because download
     * callbacks fill it and stopWhenDone reads it.
     */
    private final Set<Long> mDownloadIds = new HashSet<Long>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ContentObserver mObserver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Database reads and download requests run off the main thread; the watcher is posted back
        // so the observer is created on, and delivers to, the main handler.
        new Thread() {
            @Override
            public void run() {
                startDownloads();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        watchDownloads();
                    }
                });
            }
        }.start();
        // The service is not restarted if the process is killed; pending work resumes only on the
        // next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
        super.onDestroy();
    }

    private void startDownloads() {
        Set<String> autoUpdate = new HashSet<String>();
        for (IgnoreUpdate entry : new DatabaseHelper(this).getAllAutoUpdate()) {
            autoUpdate.add(entry.mPackageName);
        }
        // With no update list there is nothing to download; watchDownloads then finds no ids and
        // stops the service.
        if (Helper.updateList == null) {
            return;
        }
        // Iterates over a copy so that changes to the shared list during the loop do not disturb
        // it.
        for (IItem item : new ArrayList<IItem>(Helper.updateList)) {
            if (!(item instanceof App)) {
                continue;
            }
            App app = (App) item;
            // Skips apps not enabled for auto update, and apps whose stored state shows an install
            // or update already waiting, downloading, paused or in progress, so no duplicate
            // download starts.
            if (!autoUpdate.contains(app.mPackageName) || isBusy(PackageInfos.getPackageState(this, app.mPackageName))) {
                continue;
            }
            Helper.OnDownloadFileListener listener = new Helper.OnDownloadFileListener() {
                @Override
                public void onDownload(long downloadId, int errorCode) {
                    // Only downloads that started without error are tracked, so failed ones never
                    // keep the service alive.
                    if (errorCode == 0 && downloadId >= 0) {
                        synchronized (mDownloadIds) {
                            mDownloadIds.add(downloadId);
                        }
                    }
                }
            };
            Helper.downloadApp(this, app, true, listener);
        }
    }

    private static boolean isBusy(PackageState state) {
        return state == PackageState.INSTALL_WAIT || state == PackageState.INSTALL_DOWNLOADING
                || state == PackageState.INSTALL_DOWNLOADING_PAUSED || state == PackageState.INSTALLING
                || state == PackageState.UPDATE_WAIT || state == PackageState.UPDATE_DOWNLOADING
                || state == PackageState.UPDATE_DOWNLOADING_PAUSED || state == PackageState.UPDATING;
    }

    private void watchDownloads() {
        // The null check keeps repeated start commands from registering a second observer.
        if (mObserver == null) {
            mObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    stopWhenDone();
                }
            };
            getContentResolver().registerContentObserver(DownloadManager.CONTENT_URI, false, mObserver);
        }
        stopWhenDone();
    }

    /**
     * 没有排队、下载中或暂停的下载时停止服务
     */
    private void stopWhenDone() {
        long[] ids;
        synchronized (mDownloadIds) {
            // Copies the ids under the lock and queries outside it, so the provider query never
            // runs while the lock is held.
            ids = new long[mDownloadIds.size()];
            int i = 0;
            for (Long id : mDownloadIds) {
                ids[i++] = id;
            }
        }
        int left = 0;
        if (ids.length > 0) {
            Cursor c = DownloadManager.getInstance(this).query(new DownloadManager.Query().setFilterById(ids)
                    .setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                            | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_WAITING),
                    new String[]{DownloadManager.COLUMN_ID});
            left = c.getCount();
            c.close();
        }
        // Example: if two of three tracked downloads have finished, one row is left and the
        // service keeps running; the next change that reports zero stops it. With no tracked ids
        // at all, it stops at once.
        if (left == 0) {
            stopSelf();
        }
    }
}
