/*
 * Handles two broadcasts. On boot it starts the web suite server. On the high-download action it
 * reads a url extra, turns it into a package lookup registered with the cache manager, and opens
 * that app's detail screen if the lookup returns an app. The context from onReceive is kept in a
 * field so the later cache callback can start the activity.
 */
package com.cydedex.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.App;
import android.liqu.market.websuite.WebSuiteHelper;
import android.liqucn.util.StringUtil;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.cache.CacheManager;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.ui.activity.AppDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 高速下载
 *
 */
public class HighDownloadReceiver extends BroadcastReceiver {
	/**
	 * Request id the lookup is registered under; the callback acts only on results that carry this
	 * id.
	 */
	private static final int REQUEST_ID_HIGHDOWN = 6;

	public static final int VIEW_TYPE_APP = 1;

	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		this.mContext = context;

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			WebSuiteHelper.startWebSuiteServer(context);
		} else if (action.equals("liqu.intent.action.HIGHDOWNLOAD")) {
			String url = intent.getStringExtra("url");
			if (StringUtil.isEmpty(url)) {
				return;
			}

			if (url.startsWith("high://")) {
				// Drops the first 16 characters and treats the rest as one package name, which is
				// sent as a single-element list.
				String pkg = url.substring(16, url.length());
				List<String> list = new ArrayList<String>();
				list.add(pkg);

				RequestInfo requestInfo = ApiRequest.getAppListByPackageRequest(list,
						null);

				// The application instance, not the receiver's context, is given to the cache
				// manager; the result comes back through mOnCacheListener.
				CacheManager.getInstance(MarketApplication.getInstance())
						.register(REQUEST_ID_HIGHDOWN, requestInfo, mOnCacheListener);
			}
		} 
	}

	private OnCacheListener mOnCacheListener = new OnCacheListener() {

		@Override
		public void onCacheSuccess(int requestId, RequestInfo requestInfo,
				Object responseObj) {

			if (requestId == REQUEST_ID_HIGHDOWN) {
				App app = ApiResponse.getAppDetail((String) responseObj);
				if (app != null) {
					Intent intent = new Intent(mContext, AppDetailActivity.class);
					intent.putExtra("extra_id", app.mId);
					intent.putExtra("extra_title", app.mName);
					intent.putExtra("extra_view_type", VIEW_TYPE_APP);
					intent.putExtra("extra_show_go_home", true);
					intent.putExtra("extra_is_highdown", true);
					// Required because the activity is started from a receiver's context, not from
					// an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			}
		}

		// Failures are ignored: no screen opens and nothing is reported.
		@Override
		public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
		}
	};
}
