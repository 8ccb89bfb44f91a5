/*
 * Sets up the process-wide application state in onCreate. In order, it installs the CacheManager
 * translators, starts tracking the current activity, (re)initialises the image loader, applies
 * night mode, loads saved patches, schedules the first push alarm and registers the package
 * receiver. It also holds shared in-memory state: patches keyed by package name, a key/value map
 * for passing data between pages, and two listener registries for download counts. Listeners are
 * wrapped in WeakCountListener, and each registration first removes wrappers whose listener has
 * been garbage-collected.
 */
package com.cydedex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqu.market.model.Patch;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.cydedex.android.business.DownloadCountBusiness;
import com.cydedex.android.business.DownloadingCountBusiness;
import com.cydedex.android.cache.CacheManager;
import com.cydedex.android.cache.impl.DataTranslatorImpl;
import com.cydedex.android.cache.impl.UrlTranslatorImpl;
import com.cydedex.android.database.DatabaseHelper;
import com.cydedex.android.manager.MyActivityManager;
import com.cydedex.android.receiver.LiquReceiver;
import com.cydedex.android.ui.util.Helper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MarketApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null before the Application is created.
     */
    private static MarketApplication sInstance;

    /** 增量更新包, 以包名为键 */
    private final HashMap<String, Patch> mPatchMap = new HashMap<String, Patch>();
    /** 页面之间传递的数据 */
    private final HashMap<String, Object> mDataMap = new HashMap<String, Object>();

    /**
     * Both business objects are created lazily, on the first register call of their kind.
     */
    private DownloadCountBusiness mDownloadCountBusiness;
    private DownloadingCountBusiness mDownloadingCountBusiness;
    /**
     * These are the wrappers handed to the business objects. They are kept here so that unregister
     * can find a wrapper by the listener it wraps.
     */
    private final List<WeakCountListener> mDownloadCountListeners = new ArrayList<WeakCountListener>();
    private final List<WeakCountListener> mDownloadingCountListeners = new ArrayList<WeakCountListener>();

    public static MarketApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so that code later in onCreate can use getInstance.
        sInstance = this;

        CacheManager cacheManager = CacheManager.getInstance(this);
        cacheManager.setDataTranslator(new DataTranslatorImpl());
        cacheManager.setUrlTranslator(new UrlTranslatorImpl());

        // CurrentActivityCallbacks reports an activity to MyActivityManager when it is created and
        // when it is resumed.
        registerActivityLifecycleCallbacks(new CurrentActivityCallbacks());

        // 同一进程里再次创建 Application (测试) 时换成新的配置
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Night mode defaults to off, which maps to MODE_NIGHT_NO.
        AppCompatDelegate.setDefaultNightMode(Settings.getInstance(this).isNightMode()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        // Replaces the in-memory patch map with the patches stored in the database.
        putPatch(new DatabaseHelper(this).getPatchList());

        // 第一次推送轮询 (已安排的不推迟), 之后由 PushReceiver 每次安排下一次
        if (!Helper.isPostAlarmPending(this)) {
            Helper.schedulePostAlarm(this);
        }

        // Android 8 起清单里的接收者收不到应用安装/卸载广播, 改在运行时注册
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // On API 33 and above the exported flag is passed explicitly. Below API 26 no receiver is
        // registered here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new LiquReceiver(), filter, RECEIVER_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(new LiquReceiver(), filter);
        }
    }

    // ---------------------------------------------------------------- 增量更新包

    /** 服务器最新返回的增量包列表, 替换之前的 */
    public void putPatch(List<Patch> patches) {
        // Clearing and refilling under one lock means getPatch never sees a mix of old and new
        // entries. If two patches share a package name, the later one in the list wins.
        synchronized (mPatchMap) {
            mPatchMap.clear();
            for (Patch patch : patches) {
                mPatchMap.put(patch.mPackageName, patch);
            }
        }
    }

    /** 该应用的增量包, 没有时为 null */
    public Patch getPatch(String packageName) {
        synchronized (mPatchMap) {
            return mPatchMap.get(packageName);
        }
    }

    /** 应用更新后去掉它的增量包 (内存和数据库) */
    public void removePatch(String packageName) {
        synchronized (mPatchMap) {
            mPatchMap.remove(packageName);
        }
        // The database row is removed after the in-memory entry, and outside the lock.
        new DatabaseHelper(this).removePatch(packageName);
    }

    // ---------------------------------------------------------------- 页面间数据

    public void putData(String key, Object value) {
        // This overwrites any earlier value for the key. Nothing here ever removes entries.
        synchronized (mDataMap) {
            mDataMap.put(key, value);
        }
    }

    public Object getData(String key) {
        synchronized (mDataMap) {
            return mDataMap.get(key);
        }
    }

    // ---------------------------------------------------------------- 下载数量

    /**
     * 未完成的下载数量 (在主线程调用). 只持有监听者的弱引用, 页面销毁后自动移除.
     */
    public void registerDownloadCountChangeListener(DownloadCountBusiness.OnDownloadCountChangeListener listener) {
        // No synchronization here, which relies on the main-thread rule in the Javadoc.
        if (mDownloadCountBusiness == null) {
            mDownloadCountBusiness = new DownloadCountBusiness(this);
        }
        WeakCountListener weak = new WeakCountListener(listener);
        // Passing null purges wrappers whose referent was collected, because their get() returns
        // null and so matches. For example, if two pages registered and one has been collected,
        // only the collected one's wrapper is removed and unregistered.
        unregisterDownloadCountChangeListener(null);
        // Registering the same listener twice adds two wrappers, so it receives each change twice.
        // One unregister call removes both.
        mDownloadCountListeners.add(weak);
        mDownloadCountBusiness.register(weak);
    }

    /**
     * 正在进行的下载数量 (在主线程调用). 只持有监听者的弱引用, 页面销毁后自动移除.
     */
    public void registerDownloadingCountChangeListener(DownloadCountBusiness.OnDownloadCountChangeListener listener) {
        if (mDownloadingCountBusiness == null) {
            mDownloadingCountBusiness = new DownloadingCountBusiness(this);
        }
        WeakCountListener weak = new WeakCountListener(listener);
        unregisterDownloadingCountChangeListener(null);
        mDownloadingCountListeners.add(weak);
        mDownloadingCountBusiness.register(weak);
    }

    /**
     * 页面销毁视图时取消 registerDownloadCountChangeListener 的注册; null 取消已被回收的页面.
     */
    public void unregisterDownloadCountChangeListener(DownloadCountBusiness.OnDownloadCountChangeListener listener) {
        // The loop runs only for wrappers that register added, and register has already created
        // mDownloadCountBusiness, so that field is non-null here.
        for (WeakCountListener old : remove(mDownloadCountListeners, listener)) {
            mDownloadCountBusiness.unregister(old);
        }
    }

    /**
     * 页面销毁视图时取消 registerDownloadingCountChangeListener 的注册; null 取消已被回收的页面.
     */
    public void unregisterDownloadingCountChangeListener(DownloadCountBusiness.OnDownloadCountChangeListener listener) {
        for (WeakCountListener old : remove(mDownloadingCountListeners, listener)) {
            mDownloadingCountBusiness.unregister(old);
        }
    }

    /** 从列表中取出代表该监听者的弱引用 */
    private static List<WeakCountListener> remove(List<WeakCountListener> listeners,
            DownloadCountBusiness.OnDownloadCountChangeListener listener) {
        // Matches by identity (==), not equals. Matches are collected and then removed through the
        // iterator, which avoids a ConcurrentModificationException.
        List<WeakCountListener> removed = new ArrayList<WeakCountListener>();
        for (Iterator<WeakCountListener> it = listeners.iterator(); it.hasNext();) {
            WeakCountListener old = it.next();
            if (old.mListener.get() == listener) {
                removed.add(old);
                it.remove();
            }
        }
        return removed;
    }

    /**
     * Forwards onChange only while the wrapped listener is still reachable. After it is collected,
     * calls are dropped until the next register or unregister purges the wrapper.
     */
    private static class WeakCountListener implements DownloadCountBusiness.OnDownloadCountChangeListener {

        private final WeakReference<DownloadCountBusiness.OnDownloadCountChangeListener> mListener;

        WeakCountListener(DownloadCountBusiness.OnDownloadCountChangeListener listener) {
            mListener = new WeakReference<DownloadCountBusiness.OnDownloadCountChangeListener>(listener);
        }

        @Override
        public void onChange(int count) {
            DownloadCountBusiness.OnDownloadCountChangeListener listener = mListener.get();
            if (listener != null) {
                listener.onChange(count);
            }
        }
    }

    private static class CurrentActivityCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Both the created and resumed callbacks set the current activity. onActivityDestroyed
            // does not clear it.
            MyActivityManager.getInstance().setCurrentActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            MyActivityManager.getInstance().setCurrentActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
