/*
 * Lists installed apps for uninstalling, newest first, and keeps the list in step with install and
 * uninstall broadcasts. LoadThread reads the installed apps off the main thread and drops the
 * package named by MarketConstants.PACKAGE_NAME. It sorts them with the date comparator, posts a
 * refill of mAppList to mManagerHandler, then sets mLoaded and sends MSG_LOADED. The handler then
 * updates the loading view, the activity's title count and the adapter. mAppList is shared by the
 * adapter, the handler, the receiver and sortByDate, and writers lock on it; the receiver ignores
 * broadcasts until mLoaded is true.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.util.ApkUtil;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.MarketConstants;
import com.cydedex.android.R;
import com.cydedex.android.ui.activity.ManageAppUninstallActivity;
import com.cydedex.android.ui.adapter.ManageAppUninstallAdapter;
import com.cydedex.android.ui.util.ComparatorFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 删除已安装的应用
 *
 */
@SuppressLint({"InflateParams", "HandlerLeak"})
public class ManageAppUninstallFragment extends BaseListFragment {
    
    private BaseAdapter<IItem> mAdapter;
    // List shown by the adapter; every entry is treated as an App, as performUninstall casts each
    // one, and writers lock on the list itself.
    private List<IItem> mAppList;
    private Comparator<App> mDateComparator;
    
    // Written by LoadThread and read on the main thread by the handler, the receiver and
    // setupData; volatile so those reads see the write. Nothing in this class sets it back to
    // false.
    private volatile boolean mLoaded;
    // Null until the first load; setupAppData checks whether it is still alive so that only one
    // load runs at a time.
    private LoadThread mLoadThread;
    
    private final int MSG_LOADED = 1;
    // A no-argument Handler binds to the looper of the thread that constructs the fragment, so
    // MSG_LOADED and the runnables posted by sortByDate run there in the order they were queued.
    private Handler mManagerHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOADED) {
                // If the data is not ready yet, checks again every 100 ms until mLoaded is true.
                if(mLoaded){
                    changeLoadingViewState(true);
                    FragmentActivity activity = getActivity();
                    // The fragment may already be detached, which leaves getActivity() null; the
                    // cast expects the host to be ManageAppUninstallActivity.
                    if(activity!=null){
                        ((ManageAppUninstallActivity) activity).changeTitleCount(mAppList.size());
                    }
                    mAdapter.notifyDataSetChanged();
                }else{
                    sendEmptyMessageDelayed(MSG_LOADED, 100);
                }
            }
        };
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppList = new ArrayList<IItem>();
        mAdapter = new ManageAppUninstallAdapter(getActivity(), mAppList);
        // The comparator used by sortByDate.
        mDateComparator = ComparatorFactory.createComparator(ComparatorFactory.TYPE_DATE, ComparatorFactory.ORDER_DESC);
        
        // Registered here and removed in onDestroy, so broadcasts arrive for the whole life of the
        // fragment, even while no view exists.
        registerIntentReceivers();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterIntentReceivers();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on each resume; the adapter exists from onCreate on.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }
    
    private void registerIntentReceivers() {
        // Only the installed and uninstalled actions change the list; the two in-progress actions
        // lead only to a redraw in onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
        filter.addAction("liqu.intent.action.APK_PACKAGE_UNINSTALLED");
        filter.addAction("liqu.intent.action.APK_INSTALLING");
        filter.addAction("liqu.intent.action.APK_UNINSTALLING");
        
        getLocalBroadcastManager().registerReceiver(mApplicationsReceiver, filter);
    }
    
    private void unregisterIntentReceivers() {
        getLocalBroadcastManager().unregisterReceiver(mApplicationsReceiver);
    }
    
    private final BroadcastReceiver mApplicationsReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("uninstall", "卸载成功"+mLoaded+(intent.getStringExtra("extra_package_name")));
            // Changes that arrive before the first load finishes are dropped; the load reads the
            // installed apps as they are when it runs.
            if (mLoaded) {
                String packageName = intent.getStringExtra("extra_package_name");
                String action = intent.getAction();
                if (action.equals("liqu.intent.action.APK_PACKAGE_INSTALLED")) {
                    performInstall(context, packageName);
                } else if (action.equals("liqu.intent.action.APK_PACKAGE_UNINSTALLED")) {
                    performUninstall(packageName);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
        
        // Looks the app up through ApkUtil and, if one is returned, inserts it at index 0 so it
        // shows first, without re-sorting.
        private void performInstall(Context context, String packageName) {
            App app = ApkUtil.getInstalledApp(context, packageName, true, false, false);
            if(app != null){
                synchronized (mAppList) {
                    mAppList.add(0, app);
                }
            }
        }
        
        // Removes only the first entry whose package name equals the broadcast's and returns at
        // once, so the iterator is not used after the removal; with no match the list is
        // unchanged.
        private void performUninstall(String packageName) {
            synchronized (mAppList) {
                for(Iterator<IItem> ts = mAppList.iterator();ts.hasNext();){
                    App app = (App)ts.next();
                    if(app.mPackageName.equals(packageName)){
                        ts.remove();
                        return;
                    }
                }
            }
        }
    };
    
    // ===============================================================================
    // UI
    // ===============================================================================
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container that adds the root supplies its layout params.
        View root = inflater.inflate(R.layout.fragment_list, null);
        setupViews(inflater, root);
        return root;
    }
    
    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);
        getListView().setAdapter(mAdapter);
        getListView().performLoadFinish(true);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupData();
    }
    
    @Override
    protected void setupData() {
        // Once the data is loaded this returns without touching the loading view; otherwise it
        // sets the loading state and starts or resumes the load.
        if (mLoaded) {
            return;
        }
        changeLoadingViewState(false);
        setupAppData();
    }
    
    // Three cases: with no thread yet it starts one; if the thread has finished and the data is
    // loaded it resends MSG_LOADED to redisplay; if the thread finished without loading it starts
    // a fresh one. While a thread is still alive nothing happens.
    private void setupAppData(){
        if (mLoadThread == null) {
            try {
                mLoadThread = new LoadThread();
                mLoadThread.start();
            } catch (Exception e) {
                LQLog.logE(e.getMessage(), e);
            }
        } else if (!mLoadThread.isAlive()) {
            if (mLoaded) {
                mManagerHandler.sendEmptyMessage(MSG_LOADED);
            } else {
                try {
                    mLoadThread = new LoadThread();
                    mLoadThread.start();
                } catch (Exception e) {
                    LQLog.logE(e.getMessage(), e);
                }
            }
        }
    }
    
    // position is not used; any choice re-sorts the current list.
    public void onMoreOperateClick(int position) {
        // 排序
        sort(mAppList);
    }
    
    private void sort(List list) {
        sortByDate(list);
    }
    
    // Sorts the given list in place, then refills mAppList from a copy on the handler's thread.
    // LoadThread calls it with the freshly read list, and onMoreOperateClick calls it on the main
    // thread with mAppList itself.
    private void sortByDate(List<App> list) {
        if (list.size() > 0) {
            Collections.sort(list, mDateComparator);
        }
        // 复制一份, list 可能就是 mAppList
        final List<App> sorted = new ArrayList<App>(list);
        // Posted to the handler so mAppList is refilled and the adapter refreshed on the main
        // thread, where the ListView reads it, even when this is called from LoadThread.
        mManagerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mAppList) {
                    mAppList.clear();
                    mAppList.addAll(sorted);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }
    
    @Override
    public ArrayAdapter getAdapter() {
        return mAdapter;
    }

    // Ends the page timing that onResume started with onPageStart.
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    // ===============================================================================
    // inner classes
    // ===============================================================================
    
    private class LoadThread extends Thread {
        @Override
        public void run() {
            // Reads through the application context, so the load does not depend on the fragment
            // staying attached.
            List<App> list = ApkUtil.getInstalledAppList(MarketApplication.getInstance(), false, false, false);
            // Removes at most one entry, the first whose package name equals
            // MarketConstants.PACKAGE_NAME, then stops iterating.
            for(Iterator<App> ts = list.iterator();ts.hasNext();){
                App app = ts.next();
                if(StringUtil.equals(app.mPackageName, MarketConstants.PACKAGE_NAME)){
                    ts.remove();
                    break;
                }
            }
            sort(list);
            // Set only after sort has posted the refill of mAppList, which the main thread runs
            // before the handler's MSG_LOADED, so the handler never sees a partial list as loaded.
            mLoaded = true;
            mManagerHandler.sendEmptyMessage(MSG_LOADED);
        }
    }

}
