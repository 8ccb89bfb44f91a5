/*
 * Keeps the list of browser download directories used by the app, starting from the list saved in
 * SharedPreferences or, when nothing is saved, from the built-in defaults. The first call to
 * getBrowserDownPathList on an instance registers one server config request with CacheManager. A
 * successful reply replaces the in-memory list and saves it again. The list field and the
 * mRequested flag are shared between threads and guarded by the instance lock.
 */
package com.cydedex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.liqu.market.model.Config;
import android.os.Looper;
import android.text.TextUtils;

import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.cache.CacheManager;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 服务器下发的额外配置 (op=get_extrac_config), 缓存在本地
 */
public class Configs {

    /**
     * The list is saved under this key as one string, with paths joined by "\n", and splitPaths
     * turns it back into a list.
     */
    private static final String PREFS_NAME = "market_configs";
    private static final String KEY_BROWSER_DOWN_PATH_LIST = "browser_down_path_list";
    /**
     * This id is passed to CacheManager along with mOnCacheListener.
     */
    private static final int REQUEST_ID_CONFIG = 1;

    /** 常见浏览器的下载目录 (相对于外部存储) */
    private static final String[] DEFAULT_BROWSER_DOWN_PATHS = new String[] {
            "Download",
            "download",
            "UCDownloads",
            "QQBrowser/安装包",
            "baidu/flyflow/downloads",
            "360Browser/download",
            "sogou/download"
    };

    /**
     * A new instance replaces this one when a different application context is passed in.
     */
    private static Configs sInstance;

    private Context mContext;
    private SharedPreferences mPrefs;
    private List<String> mBrowserDownPathList;
    /**
     * Set on the first getBrowserDownPathList call, so each instance registers the config request
     * at most once.
     */
    private boolean mRequested;

    private Configs(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = mPrefs.getString(KEY_BROWSER_DOWN_PATH_LIST, null);
        if (saved == null) {
            // The defaults are copied into an ArrayList because Arrays.asList returns a fixed-size
            // view backed by the array.
            mBrowserDownPathList = new ArrayList<String>(Arrays.asList(DEFAULT_BROWSER_DOWN_PATHS));
        } else {
            // An empty saved string gives an empty list, not the defaults. Only a missing key
            // falls back to DEFAULT_BROWSER_DOWN_PATHS.
            mBrowserDownPathList = splitPaths(saved);
        }
    }

    public static synchronized Configs getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context, such as a new Application created in the same process,
        // gets a fresh instance. That instance re-reads the preferences and has mRequested false
        // again.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new Configs(appContext);
        }
        return sInstance;
    }

    /**
     * 浏览器下载目录. 每次进程第一次调用时向服务器取一次配置: 在工作线程上同步取, 在主线程上异步取
     * (这次先返回缓存或默认列表).
     */
    public List<String> getBrowserDownPathList() {
        boolean request = false;
        // The test and set happen under the lock so that concurrent callers register only one
        // request. The request itself is issued outside the lock.
        synchronized (this) {
            if (!mRequested) {
                mRequested = true;
                request = true;
            }
        }
        if (request) {
            RequestInfo info = ApiRequest.getConfigRequest();
            // A thread with no looper has myLooper() null, so it takes the registerSync path.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                CacheManager.getInstance(mContext).register(REQUEST_ID_CONFIG, info, mOnCacheListener);
            } else {
                CacheManager.getInstance(mContext).registerSync(REQUEST_ID_CONFIG, info, mOnCacheListener);
            }
        }
        synchronized (this) {
            return mBrowserDownPathList;
        }
    }

    private OnCacheListener mOnCacheListener = new OnCacheListener() {

        @Override
        public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object data) {
            // If the config or its list is null, the current list and the saved preferences stay
            // unchanged.
            Config config = ApiResponse.getConfig((String) data);
            if (config == null || config.mBrowserDownPathList == null) {
                return;
            }
            synchronized (Configs.this) {
                mBrowserDownPathList = new ArrayList<String>(config.mBrowserDownPathList);
            }
            // This is written outside the lock with apply(), which saves asynchronously. An empty
            // server list is saved as "" and reloads as an empty list.
            mPrefs.edit().putString(KEY_BROWSER_DOWN_PATH_LIST,
                    TextUtils.join("\n", config.mBrowserDownPathList)).apply();
        }

        // A failure keeps the current list. mRequested stays true, so this instance does not
        // retry.
        @Override
        public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
        }
    };

    private static List<String> splitPaths(String saved) {
        List<String> list = new ArrayList<String>();
        // "".split("\n") returns one empty string, so without this check a blank path would be
        // added.
        if (saved.length() == 0) {
            return list;
        }
        list.addAll(Arrays.asList(saved.split("\n")));
        return list;
    }
}
