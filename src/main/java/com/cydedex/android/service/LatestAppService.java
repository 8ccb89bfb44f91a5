/*
 * Counts available updates for installed apps, broadcasts the count locally, then stops. A
 * background task builds the update request parameters, and the main thread registers the request
 * with the cache manager. The listener counts the returned apps, minus those ignored at that exact
 * version, or on failure just stops.
 */
package com.cydedex.android.service;

import android.app.Service;
import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.IgnoreUpdate;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.cache.CacheManager;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.database.DatabaseHelper;
import com.cydedex.android.ui.util.Helper;

import java.util.Map;

/**
 * 检查已安装应用的更新数量, 发出 UPDATE_NUM_CHANGE 后结束
 */
public class LatestAppService extends Service {

    private static final int REQUEST_ID_UPDATE_COUNT = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Parameters are built off the main thread; the request is then registered from
                // onPostExecute on the main thread.
                return Helper.getUpdateParams(LatestAppService.this);
            }

            @Override
            protected void onPostExecute(String result) {
                RequestInfo info = ApiRequest.getAppUpdateListRequest(result);
                CacheManager.getInstance(LatestAppService.this).register(REQUEST_ID_UPDATE_COUNT, info,
                        new UpdateCountListener(startId));
            }
        }.execute();
        return START_NOT_STICKY;
    }

    private class UpdateCountListener implements OnCacheListener {

        /**
         * The start id lets stopSelf(int) stop the service only if no later start command has
         * arrived, so an overlapping check is not cut short.
         */
        private final int mStartId;

        UpdateCountListener(int startId) {
            mStartId = startId;
        }

        @Override
        public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object data) {
            AppListWrapper wrapper = ApiResponse.getAppList((String) data);
            if (wrapper != null && wrapper.mAppList != null) {
                Map<String, IgnoreUpdate> ignoreMap = new DatabaseHelper(LatestAppService.this).getIgnoreUpdateMap();
                int count = 0;
                // 和 MainActivity 一样: 只有在提供的这个版本上被忽略的才不计数
                for (App app : wrapper.mAppList) {
                    IgnoreUpdate ignore = ignoreMap.get(app.mPackageName);
                    // Example: an app ignored at version code 5 is not counted while version 5 is
                    // offered, but is counted again once version 6 is offered.
                    if (ignore != null && ignore.mVersionCode == app.mVersionCode) {
                        continue;
                    }
                    count++;
                }
                Helper.sendUpdateNumChangeBroadcast(LocalBroadcastManager.getInstance(LatestAppService.this), count);
            }
            // Reached even when the response could not be parsed; in that case no count is
            // broadcast.
            stopSelf(mStartId);
        }

        @Override
        public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
            stopSelf(mStartId);
        }
    }
}
