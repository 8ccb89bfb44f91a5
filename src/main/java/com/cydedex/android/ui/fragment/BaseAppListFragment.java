/*
 * Base for app lists that refreshes the shared mAdapter whenever a local broadcast reports an
 * install, uninstall, install failure or finished download, so that row states stay current. The
 * receiver is registered in onResume and unregistered in onPause, so only a resumed fragment gets
 * these updates. onResume also refreshes once to pick up changes made while the fragment was
 * paused. Subclasses assign mAdapter, which getAdapter returns.
 */
package com.cydedex.android.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqucn.adapter.BaseAdapter;
import android.widget.ArrayAdapter;

public class BaseAppListFragment extends BaseListFragment {

	protected BaseAdapter mAdapter;

	private BroadcastReceiver mBaseAppListReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		registerIntentReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();

		unregisterIntentReceivers();
	}

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("liqu.intent.action.APK_INSTALLING");
		filter.addAction("liqu.intent.action.APK_UNINSTALLING");
		filter.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
		filter.addAction("liqu.intent.action.APK_PACKAGE_INSTALL_FAIL");
		filter.addAction("liqu.intent.action.APK_PACKAGE_UNINSTALLED");
		filter.addAction("liqu.intent.action.DOWNLOAD_FINISH");

		getLocalBroadcastManager().registerReceiver(mBaseAppListReceiver, filter);
	}

	private void unregisterIntentReceivers() {
		getLocalBroadcastManager().unregisterReceiver(mBaseAppListReceiver);
	}

	@Override
    public ArrayAdapter getAdapter() {
	    return mAdapter;
    }
}
