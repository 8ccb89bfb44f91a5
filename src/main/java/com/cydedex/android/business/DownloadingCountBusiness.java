/*
 * Counts visible downloads that are only pending or running and reports the count through
 * DownloadCountBusiness.OnDownloadCountChangeListener, so one listener type can subscribe to
 * either counter. A ContentObserver on the query cursor requeries on each change and sends the new
 * row count to every listener. register sends the current count immediately, and destory detaches
 * the observer and closes the cursor.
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
public class DownloadingCountBusiness extends BaseBusiness {

    private DownloadManager mDownloadManager;
    private Cursor mDownloadingCursor;
    private ContentObserver mContentObserver;

    /**
     * Duplicates are kept, so a listener added twice receives each count twice.
     */
    private Vector<DownloadCountBusiness.OnDownloadCountChangeListener> mListeners = new Vector<>();

    public DownloadingCountBusiness(Context context) {
        DownloadManager.Query query = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true);
        mDownloadManager = DownloadManager.getInstance(context);
        // Only pending and running downloads are counted here, while reusing the listener
        // interface of DownloadCountBusiness.
        mDownloadingCursor = mDownloadManager.query(query.setFilterByStatus(DownloadManager.STATUS_PENDING
                | DownloadManager.STATUS_RUNNING), new String[]{"_id"});

        // The Handler takes the constructing thread's Looper, which that thread must have. Change
        // callbacks are delivered on that same thread.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                // Without requery the cursor would keep its first snapshot, and getCount would
                // never change.
                mDownloadingCursor.requery();
                int count = mDownloadingCursor.getCount();
                for (DownloadCountBusiness.OnDownloadCountChangeListener listener : mListeners) {
                    listener.onChange(count);
                }
            }
        };

        mDownloadingCursor.registerContentObserver(mContentObserver);
    }

    public void register(DownloadCountBusiness.OnDownloadCountChangeListener listener) {
        mListeners.add(listener);
        // The current count is delivered on registration, so a listener added late still starts
        // with a value.
        if (mDownloadingCursor != null)
            listener.onChange(mDownloadingCursor.getCount());
    }

    public void unregister(DownloadCountBusiness.OnDownloadCountChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Detaches the observer and closes the cursor; listeners remain in the list.
     */
    public void destory() {
        mDownloadingCursor.unregisterContentObserver(mContentObserver);
        mDownloadingCursor.close();
    }

}
