/*
 * Base for list fragments that refreshes the adapter when an icon finishes loading or a
 * download-finished local broadcast arrives, but never while the list is scrolling. Both sources
 * post a message (512 for icons, 513 for downloads) to mBaseHandler, which notifies the adapter if
 * the list is idle and otherwise reposts the same message 100 ms later until scrolling stops. The
 * receiver is registered in onResume and unregistered in onPause, so broadcasts sent while paused
 * are not seen. Subclasses provide the adapter; the view with id list is the content view, and its
 * load-more callback calls setupData.
 */
package com.cydedex.android.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.liqucn.util.LQLog;
import android.liqucn.util.SafeHandler;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.cydedex.android.R;
import com.cydedex.android.cache.ImageCache;
import com.cydedex.android.ui.view.EnhanceListView;
import com.cydedex.android.ui.view.LoadingMoreView;

public abstract class BaseListFragment extends BaseFragment {
    protected SafeHandler mBaseHandler = new SafeHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 图标加载完成
                case 512: {
                    // While scrolling, the pending copy is removed before reposting, so at most
                    // one delayed 512 is queued; it keeps retrying every 100 ms until isScroll
                    // returns false.
                    if (!mListView.isScroll()) {
                        // The adapter may not exist yet, in which case the message is simply
                        // dropped.
                        if (getAdapter() != null)
                            getAdapter().notifyDataSetChanged();
                    } else {
                        removeMessages(512);
                        sendEmptyMessageDelayed(512, 100);
                    }
                }
                break;

                // 刷新列表
                case 513: {
                    if (!mListView.isScroll()) {
                        if (getAdapter() != null)
                            getAdapter().notifyDataSetChanged();
                    } else {
                        removeMessages(513);
                        sendEmptyMessageDelayed(513, 100);
                    }
                }
                break;

                default:
                    break;
            }
        }
    };

    private EnhanceListView mListView;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LQLog.logD("receive broadcast:" + intent.getAction());

            if (TextUtils.equals(action, "liqu.intent.action.DOWNLOAD_FINISH")) {
                // Removing first collapses a burst of broadcasts into one immediate refresh
                // instead of a queue of them.
                mBaseHandler.removeMessages(513);
                mBaseHandler.sendEmptyMessage(513);
            }
        }
    };

    protected final ImageCache.OnIconLoadCompleteListener mIconLoadCompleteListener = new ImageCache.OnIconLoadCompleteListener() {
        @Override
        public void onLoadComplete(String url, boolean success, Drawable drawable) {
            if (success) {
                // Many icons finishing together produce a single refresh, since a 512 already
                // queued (including a delayed retry) blocks new ones.
                if (!mBaseHandler.hasMessages(512)) {
                    mBaseHandler.sendEmptyMessage(512);
                }
            } else {
                LQLog.logD("icon drawable load failure: " + url);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerIntentReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterIntentReceivers();
    }

    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("liqu.intent.action.DOWNLOAD_FINISH");

        // Uses the manager fetched in BaseFragment.onCreate, which runs before onResume.
        getLocalBroadcastManager().registerReceiver(mReceiver, filter);
    }

    private void unregisterIntentReceivers() {
        getLocalBroadcastManager().unregisterReceiver(mReceiver);
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        mListView = rootView.findViewById(R.id.list);
        // Load-more is wired only when the layout contains the list; each load-more request simply
        // calls setupData again.
        if (mListView != null) {
            mListView.setOnLoadMoreListener(new LoadingMoreView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    setupData();
                }
            });
        }
    }

    public EnhanceListView getListView() {
        return mListView;
    }

    public abstract ArrayAdapter getAdapter();

    @Override
    public View[] getContentViews() {
        // mListView may be null; the state methods skip null views, so the array is still safe to
        // pass.
        return new View[]{mListView};
    }

    public boolean isListScroll() {
        return mListView.isScroll();
    }
}
