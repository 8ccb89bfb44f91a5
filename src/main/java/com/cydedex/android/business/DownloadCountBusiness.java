/*
 * Keeps a live count of visible downloads that are pending, running, paused, failed or waiting,
 * and pushes it to registered listeners. The constructor runs the query once and attaches a
 * ContentObserver to the resulting cursor. On each change the observer requeries and passes the
 * new row count to every listener. register adds a listener and delivers the current count at
 * once, and destory detaches the observer and closes the cursor.
 */
package com.cydedex.android.business;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.liqucn.business.BaseBusiness;
import android.os.Handler;

import com.cydedex.android.download.DownloadManager;

import java.util.Vector;

/**
 * 获取下载数量，并在数量变化时通知监听者
 */
public class DownloadCountBusiness extends BaseBusiness {

    private DownloadManager mDownloadManager;
    private Cursor mDownloadingCursor;
    private ContentObserver mContentObserver;

    /**
     * Vector synchronizes each add and remove. Duplicates are allowed, so a listener registered
     * twice gets every count twice and needs two unregister calls to be removed.
     */
    private Vector<OnDownloadCountChangeListener> mListeners = new Vector<>();

    public DownloadCountBusiness(Context context) {
        DownloadManager.Query query = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
        mDownloadManager = DownloadManager.getInstance(context);
        // Every download that has not succeeded is counted; only the _id column is fetched since
        // only the row count is used.
        mDownloadingCursor = mDownloadManager.query(query.setFilterByStatus(DownloadManager.STATUS_PENDING
                | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_FAILED
                | DownloadManager.STATUS_WAITING), new String[]{"_id"});

        // new Handler() binds to the constructing thread's Looper, so the object must be built on
        // a thread that has a Looper. onChange then runs on that thread.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                // Returning true lets changes flagged as self changes reach onChange as well.
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                // requery reruns the original query. Without it, getCount would keep reporting the
                // row count from construction time.
                mDownloadingCursor.requery();
                int count = mDownloadingCursor.getCount();
                for (OnDownloadCountChangeListener listener : mListeners) {
                    listener.onChange(count);
                }
            }
        };

        mDownloadingCursor.registerContentObserver(mContentObserver);
    }

    public void register(OnDownloadCountChangeListener listener) {
        mListeners.add(listener);
        // The new listener gets the current count right away instead of waiting for the next
        // change.
        if (mDownloadingCursor != null)
            listener.onChange(mDownloadingCursor.getCount());
    }

    public void unregister(OnDownloadCountChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Stops change notifications and closes the cursor; registered listeners are kept.
     */
    public void destory() {
        mDownloadingCursor.unregisterContentObserver(mContentObserver);
        mDownloadingCursor.close();
    }

    public static interface OnDownloadCountChangeListener {
        public void onChange(int count);
    }
}
