/*
 * Shows a list of app updates, or of ignored updates, and lets the user start or cancel downloads
 * for every listed app at once. The list handed to the constructor, or restored from saved state,
 * is copied into mData by setData, and mData feeds a NewUpdateAdapter. Confirming the bulk-update
 * dialog queues one thread-pool task per app. Each task's download callback marks the app and
 * posts to mDownloadHandler, which refreshes the adapter on the handler's thread. Cancelling runs
 * an AsyncTask that deletes active downloads and then rebuilds the adapter from the constructor
 * list. An auto-update banner can also register every listed app for background updates.
 */
package com.cydedex.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.model.UpdateIgnore;
import android.liqu.market.util.ApkUtil;
import android.liqucn.adapter.BaseAdapter;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.R;
import com.cydedex.android.database.DatabaseHelper;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.service.AutoUpdateService;
import com.cydedex.android.threadpool.ThreadPoolManager;
import com.cydedex.android.ui.adapter.NewUpdateAdapter;
import com.cydedex.android.ui.dialog.NormalDialog;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.ui.view.AlphaLoadingView;
import com.cydedex.android.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;

/**
 * The lint suppression covers the constructor that takes arguments. The list and the mode passed
 * through it are saved and restored by hand in onSaveInstanceState and onCreateView.
 */
@SuppressLint("ValidFragment")
public class NewManageUpdateListFragment extends BaseListFragment implements View.OnClickListener {

	public BaseAdapter<IItem> mAdapter;

	/**
	 * Taken from Helper.ignoreMap on each setData call and handed to the adapter when it is built.
	 */
	private Map<String, IgnoreUpdate> mIgnoreMap;

	/**
	 * The three REQUEST_ID values are the what codes that mDownloadHandler switches on.
	 */
	private static final int REQUEST_ID_DOWNLOAD = 999;

	private static final int REQUEST_ID_LOADING = 666;

	private static final int REQUEST_ID_SIGNATURE = 888;
	private RelativeLayout mUpdateAllBtnRoot;
	private List<IItem> mData = new ArrayList<IItem>();

	/**
	 * The list given at construction. It is the one saved across re-creation and re-applied after
	 * a bulk cancel, so it is distinct from mData, which holds the displayed copy.
	 */
	List<IItem> data;
	private boolean isShowUpdateAllBtn;
	private Button mUpdateAllButton;
	private TextView openauto;
	private ImageView close;
	private RelativeLayout autoupdate;
	/**
	 * True for the update list, which may show the auto-update banner. False hides the banner in
	 * every case.
	 */
	private boolean isUpdateList = false;
	private AlphaLoadingView mLoadingView;
	private Timer mTimer;

	/**
	 * The framework re-creates fragments through this constructor, so data then comes only from
	 * the saved-state bundle.
	 */
	public NewManageUpdateListFragment() {

	}

	public NewManageUpdateListFragment(List<IItem> data, boolean update) {
		this.data = data;
		this.isUpdateList = update;

	}

	@Override
	public void onResume() {
		super.onResume();

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The key must match the one written in onSaveInstanceState.
			data = (List<IItem>) savedInstanceState.getSerializable("date");
		}

		View view = inflater.inflate(R.layout.fragment_update_list, null);
		setupViews(inflater, view);

		// setupViews must run first, because setData writes to mUpdateAllButton.
		setData(data);

		return view;
	}

	@Override
	protected void setupViews(LayoutInflater inflater, View view) {
		super.setupViews(inflater, view);

		openauto = view.findViewById(R.id.txt_auto_open);
		close = view.findViewById(R.id.img_auto_close);
		autoupdate = view.findViewById(R.id.auto_update);
		openauto.setOnClickListener(this);
		mLoadingView = view.findViewById(R.id.fullscreen_loading_view);

		// The banner stays visible only when the stored "autoupdate" flag is false. It defaults to
		// true, and both banner actions in onClick store true, so once the user acts on it the
		// banner stays hidden.
		if (isUpdateList) {
			if (Utils.getInstance(getActivity()).getBoolean("autoupdate", true)) {
				autoupdate.setVisibility(View.GONE);
			}
		} else {
			autoupdate.setVisibility(View.GONE);
		}
		close.setOnClickListener(this);

		getListView().setDividerHeight(0);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {

				// The item is read from the adapter the click came from, so position indexes the
				// same adapter.
				Object object = av.getAdapter().getItem(position);
				if (object instanceof App) {
					App app = (App) object;
					Helper.startAppDetailActivity(view.getContext(), app.mId, app.mName, String.valueOf(app.mVersionCode), app.mVersionName,
							app.mDownloadUrl, String.valueOf(app.mDate), app.mSizeText);
				} else if (object instanceof UpdateIgnore) {

				}
			}

		});

		getListView().performLoadFinish(true);
		mUpdateAllButton = view.findViewById(R.id.manage_button);
		// One dialog is built and reused. The isShowing check below keeps repeated taps from
		// stacking it.
		final NormalDialog dialog = new NormalDialog(getActivity());
		dialog.setTitle(R.string.dialog_alert_title);
		dialog.setMessage(R.string.update_dialog_update_message);
		dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The label switches to the cancel text before the downloads are queued. A second
				// tap therefore takes the cancel branch.
				mUpdateAllButton.setText(getActivity().getResources().getString(R.string.update_button_cancle_all));
				mUpdateAllButton.setBackgroundResource(R.drawable.all_update_btn_change);
				updateAll();
				showLoading();
			}
		});
		dialog.setNegativeButton(R.string.btn_cancel, null);
		mUpdateAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's own label serves as its state: a fixed text means "not running" and
				// opens the confirmation, and any other text cancels.
				if (mUpdateAllButton.getText().toString().equals("一键更新")) {
					if (!dialog.isShowing()) {
						dialog.show();
					}
				} else {
					getSettings().setUpdateAll(false);
					cancleAll();
					mUpdateAllButton.setText(getActivity().getResources().getString(R.string.update_button_update_all));
					mUpdateAllButton.setBackgroundResource(R.drawable.all_update_btn);
				}
			}
		});

		mUpdateAllBtnRoot = view.findViewById(R.id.update_all_btn_root);
		// isShowUpdateAllButton must be called before the view is created, because the flag is
		// read only here and in setData.
		if (isShowUpdateAllBtn) {
			mUpdateAllBtnRoot.setVisibility(View.VISIBLE);
		} else {
			mUpdateAllBtnRoot.setVisibility(View.GONE);
		}
	}

	private void showLoading() {
		mLoadingView.setVisibility(View.VISIBLE);
		mTimer = new Timer();
		final Timer timer = mTimer;
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer thread, so the overlay is hidden by way of the
				// handler, which runs on the main thread. The one task done, its timer thread ends.
				mDownloadHandler.sendEmptyMessage(REQUEST_ID_LOADING);
				timer.cancel();
			}
		}, getDelay() * 1000);
	}

	/**
	 * The overlay delay is mData.size() / 20 seconds in integer division, but only from 40 items
	 * up. For example, 39 items give 0 and the overlay hides at once, 59 give 2 and 60 give 3.
	 */
	private long getDelay() {
		return mData.size() >= 40 ? mData.size() / 20 : 0;
	}

	public void isShowUpdateAllButton(boolean isShowUpdateAllBtn) {
		this.isShowUpdateAllBtn = isShowUpdateAllBtn;
	}

	/**
	 * Copies the given items into mData, picks the bulk button's label and either builds or
	 * refreshes the adapter. An empty list instead shows the empty view.
	 */
	public void setData(List<IItem> data) {
		mData.clear();
		mData.addAll(data);
		if (getActivity() != null) {
			// If any app is already downloading, paused or installing, the button opens with the
			// cancel label and the changed background.
			if (canUpdateAll()) {
				mUpdateAllButton.setText(getActivity().getResources().getString(R.string.update_button_update_all));
			} else {
				mUpdateAllButton.setText(getActivity().getResources().getString(R.string.update_button_cancle_all));
				mUpdateAllButton.setBackgroundResource(R.drawable.all_update_btn_change);
			}
		}

		mIgnoreMap = Helper.ignoreMap;
		if (mData != null && mData.size() > 0) {
			changeEmptyViewState(true, true);

			// The adapter is built only once and only while attached to an activity. Later calls
			// just notify it.
			if (mAdapter == null) {
				if (getActivity() != null) {
					mAdapter = new NewUpdateAdapter(getActivity(), mData, mIconLoadCompleteListener, mIgnoreMap);
					getListView().setAdapter(mAdapter);
				}
			} else {
				refresh();
			}

		} else {
			changeEmptyViewState(false);

			final TextView tvEmpty = (TextView) getEmptyView();
			if (tvEmpty != null) {
				// The empty text depends on the same flag that shows the bulk button, so it
				// separates the update list from the ignore list.
				if (isShowUpdateAllBtn) {
					tvEmpty.setText("暂无更新内容");
				} else {
					tvEmpty.setText("暂无忽略内容");
				}
			}
			if (mUpdateAllButton != null) {
				mUpdateAllButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the fragment. Pool-thread callbacks and the timer task reach the UI through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mDownloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_ID_SIGNATURE:
				// arg1 carries a state code, where 2 and 3 produce dialogs, and obj carries the
				// App it concerns.
				showSignatureDialog(getActivity(), msg.arg1, (App) msg.obj);
				break;

			case REQUEST_ID_DOWNLOAD:
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case REQUEST_ID_LOADING:
				mLoadingView.setVisibility(View.GONE);
				break;
			}
		}
	};

	public void refresh() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The original list is saved, not mData. The cast requires the list passed to the
		// constructor to be serializable.
		outState.putSerializable("date", (Serializable) this.data);
		super.onSaveInstanceState(outState);
	}

	@Override
	public ArrayAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Casts every item to App and returns false when any app is downloading, paused, installing or
	 * updating. Wait states are not counted here. A null list counts as updatable.
	 */
	private boolean canUpdateAll() {
		if (mData == null) {
			return true;
		}
		for (IItem item : mData) {
			App app = (App) item;
			PackageState state = PackageInfos
					.getPackageState(MarketApplication.getInstance(), app.mPackageName);
			if (state != null) {
				if (state == PackageState.INSTALL_DOWNLOADING || state == PackageState.INSTALL_DOWNLOADING_PAUSED
						|| state == PackageState.INSTALLING || state == PackageState.UPDATE_DOWNLOADING
						|| state == PackageState.UPDATE_DOWNLOADING_PAUSED || state == PackageState.UPDATING) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 一键更新
	 */
	private void updateAll() {
		for (IItem item : mData) {
			downloadThread(item);
		}
	}

	private void downloadThread(IItem item) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final App app = (App) item;
				PackageState state = PackageInfos
						.getPackageState(MarketApplication.getInstance(), app.mPackageName);
				if (state != null) {
					// Apps that are already queued, waiting, downloading or installing are
					// skipped, so a second bulk tap never enqueues them twice.
					if (state == PackageState.INSTALL_DOWNLOADING || state == PackageState.INSTALL_DOWNLOADING_PAUSED
							|| state == PackageState.INSTALL_WAIT || state == PackageState.INSTALLING
							|| state == PackageState.UPDATE_DOWNLOADING
							|| state == PackageState.UPDATE_DOWNLOADING_PAUSED || state == PackageState.UPDATE_WAIT
							|| state == PackageState.UPDATING) {
						return;
					}
				}

				// A stored patch switches the download to TYPE_PATCH with the patch URL. Otherwise the
				// full package is fetched with TYPE_APK.
				Patch patch = MarketApplication.getInstance().getPatch(app.mPackageName);
				if (patch == null) {
					Helper.downloadFile(MarketApplication.getInstance(), DownloadManager.TYPE_APK, app.mDownloadUrl, app.mPackageName,
							app.mName, app.mIconUrl, app.mVersionName, new Helper.OnDownloadFileListener() {
								@Override
								public void onDownload(long downloadId, int errorCode) {
									// The app is marked and the list refreshed on any error, or on
									// success with a non-negative id. A success with a negative id
									// changes nothing.
									if (errorCode == Helper.ERROR_NONE) {
										if (downloadId >= 0) {
											app.isUpdate = true;
											mDownloadHandler.sendEmptyMessage(REQUEST_ID_DOWNLOAD);
										}
									} else {
										app.isUpdate = true;
										mDownloadHandler.sendEmptyMessage(REQUEST_ID_DOWNLOAD);
									}
								}
							});
				} else {
					Helper.downloadFile(MarketApplication.getInstance(), DownloadManager.TYPE_PATCH, patch.mDownUrl, app.mPackageName,
							app.mName, app.mIconUrl, app.mVersionName, new Helper.OnDownloadFileListener() {
								@Override
								public void onDownload(long downloadId, int errorCode) {
									if (errorCode == Helper.ERROR_NONE) {
										if (downloadId >= 0) {
											app.isUpdate = true;
											mDownloadHandler.sendEmptyMessage(REQUEST_ID_DOWNLOAD);
										}
									} else {
										app.isUpdate = true;
										mDownloadHandler.sendEmptyMessage(REQUEST_ID_DOWNLOAD);
									}
								}
							});
				}
			}

		};
		// Each app is checked and enqueued on its own pool task, so the order in which downloads
		// start is not fixed. The task uses the application, not getActivity(), because the
		// fragment may have been detached by the time it runs.
		ThreadPoolManager.getInstance().execute(new FutureTask<Void>(runnable, null), null);
	}

	/**
	 * 一键更新
	 */
	private void update() {
		// Walks mData on a background thread and enqueues each app not already in a download or
		// install state. It publishes progress after each one so the adapter refreshes.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				MarketApplication application = (MarketApplication) getActivity().getApplication();
				for (IItem item : mData) {
					App app = (App) item;

					PackageState state = PackageInfos
							.getPackageState(getActivity(), app.mPackageName);
					if (state != null) {
						if (state == PackageState.INSTALL_DOWNLOADING
								|| state == PackageState.INSTALL_DOWNLOADING_PAUSED || state == PackageState.INSTALL_WAIT
								|| state == PackageState.INSTALLING || state == PackageState.UPDATE_DOWNLOADING
								|| state == PackageState.UPDATE_DOWNLOADING_PAUSED || state == PackageState.UPDATE_WAIT
								|| state == PackageState.UPDATING) {
							continue;

						}
					}

					Patch patch = application.getPatch(app.mPackageName);
					if (patch == null) {
						DownloadManager.getInstance(getActivity()).downloadFile(DownloadManager.TYPE_APK,
								app.mDownloadUrl, app.mName, app.mPackageName, app.mIconUrl, app.mVersionName);

					} else {
						DownloadManager.getInstance(getActivity()).downloadFile(DownloadManager.TYPE_PATCH,
								patch.mDownUrl, app.mName, app.mPackageName, app.mIconUrl, app.mVersionName);
					}

					publishProgress();
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				Log.e("update", "onProgressUpdate");
				mAdapter.notifyDataSetChanged();
			}

			@Override
			protected void onPostExecute(Void result) {
				Log.e("update", "onPostExecute");
				/** 这里刷新界面数据 */
				mAdapter = null;
				// The adapter is dropped first so setData builds a new one from the constructor
				// list.
				setData(data);
			}
		}.execute();
	}

	/**
	 * 取消所有更新
	 */
	private void cancleAll() {
		// Runs the per-app deletion off the main thread. Because publishProgress runs on the main
		// thread, the list updates after each app.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				for (int i = 0; i < mData.size(); i++) {
					App app = (App) mData.get(i);
					PackageState state = PackageInfos
							.getPackageState(MarketApplication.getInstance(), app.mPackageName);
					if (state != null) {
						if (state == PackageState.INSTALL_DOWNLOADING
								|| state == PackageState.INSTALL_DOWNLOADING_PAUSED || state == PackageState.INSTALL_WAIT
								|| state == PackageState.INSTALLING || state == PackageState.UPDATE_DOWNLOADING
								|| state == PackageState.UPDATE_DOWNLOADING_PAUSED || state == PackageState.UPDATE_WAIT
								|| state == PackageState.UPDATING) {
							// Only apps in a queued, downloading or installing state have their
							// package record looked up and their download deleted. If no record is
							// found, the app is left alone.
							PackageInfos info = PackageInfos.getPackageInfo(
									MarketApplication.getInstance().getContentResolver(), app.mPackageName);
							if (info != null) {
								info.deleteDownload(MarketApplication.getInstance());
							}
						}
					}
					publishProgress();
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				/** 这里刷新界面数据 */
				mAdapter = null;
				setData(data);
			}
		}.execute();

	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.img_auto_close) {
			autoupdate.setVisibility(View.GONE);
			// Storing true keeps setupViews from showing the banner on later visits.
			Utils.getInstance(getActivity()).save("autoupdate", true);

		} else if (i == R.id.txt_auto_open) {
			autoupdate.setVisibility(View.GONE);

			// If the stored auto-update entries are exactly the listed apps, this tap turns
			// auto-update off and stops the service. Otherwise it adds every listed app and starts
			// the service.
			List<IgnoreUpdate> stored = new DatabaseHelper(getActivity()).getAllAutoUpdate();
			// Counts matching (stored, listed) package pairs. For example, stored {a, b} with
			// listed {a, b} gives 2, equal to both sizes, so auto-update is turned off. Stored {a}
			// with listed {a, b} gives 1, so every listed app is added and the service starts.
			int matched = 0;
			for (IgnoreUpdate entry : stored) {
				for (IItem item : mData) {
					matched += ((App) item).mPackageName.equals(entry.mPackageName) ? 1 : 0;
				}
			}
			if (matched == mData.size() && matched == stored.size()) {
				Intent service = new Intent(getActivity(), AutoUpdateService.class);
				getActivity().stopService(service);
				getSettings().setAutoUpdate(false);
			} else {
				if (mData != null && mData.size() > 0) {
					for (int j = 0; j < mData.size(); j++) {
						// Each listed app is stored with its package name and version code.
						new DatabaseHelper(getActivity()).addToAutoUpdate(((App) mData.get(j)).mPackageName,
								((App) mData.get(j)).mVersionCode);
					}
				}
				Intent service = new Intent(getActivity(), AutoUpdateService.class);
				getActivity().startService(service);
				getSettings().setAutoUpdate(true);
			}

			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			Utils.getInstance(getActivity()).save("autoupdate", true);

		}
	}

	/**
	 * Returns false when accessibility is off or the setting is missing, since the count then
	 * stays 0. Otherwise it splits the colon-separated list of enabled services and compares each
	 * component name, ignoring case, against this app's service.
	 */
	private boolean isAccessibilitySettingsOn(Context mContext) {
		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(mContext.getApplicationContext().getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
		}

		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled >= 1) {
			String settingValue = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);

				while (mStringColonSplitter.hasNext()) {
					String accessabilityService = mStringColonSplitter.next();
					if (accessabilityService.equalsIgnoreCase(
							"com.cydedex.android/com.cydedex.android.ui.util.LiquAccessibilityService")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * State 2 offers an OK that sends a local broadcast carrying the package name and the App.
	 * State 3 only informs the user. Any other state shows nothing.
	 */
	private void showSignatureDialog(Context context, int state, final App app) {

		NormalDialog dialog = null;
		if (state == 2) {
			dialog = new NormalDialog(context);
			dialog.setTitle(R.string.update_dialog_signatures_title);
			dialog.setMessage(context.getString(R.string.update_dialog_signatures_not_match, app.mName));
			dialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					Intent i = new Intent("liqu.intent.action.SIGNATURES_DOWNLOAD");
					i.putExtra("extra_package_name", app.mPackageName);
					i.putExtra("extra_data", app);
					LocalBroadcastManager.getInstance(context).sendBroadcast(i);
				}
			});
			dialog.setNegativeButton(R.string.btn_cancel, null);
		} else if (state == 3) {
			dialog = new NormalDialog(context);
			dialog.setTitle(R.string.update_dialog_signatures_title);
			dialog.setMessage(context.getString(R.string.update_dialog_signatures_not_match_system, app.mName));
			dialog.setPositiveButton(R.string.btn_ok, null);
		}

		if (dialog != null) {
			dialog.show();
		}
	}

	/**
	 * Returns 0 when the package lookup fails or the installed signature is empty or unreadable,
	 * and 1 when it equals app.mSignatures. On a mismatch it returns 3 for a system app and 2
	 * otherwise, which are the codes showSignatureDialog handles.
	 */
	private int checkSignatures(Context context, App app) {
		String sourceDir = null;
		boolean isSystem = false;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager()
					.getApplicationInfo(app.mPackageName, 0);
			sourceDir = applicationInfo.sourceDir;
			// The system flag is read from the bit mask, so it is true whenever FLAG_SYSTEM is
			// set, whatever the other flags.
			isSystem = ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
		} catch (Exception e) {
			LQLog.logW(e.getMessage(), e);
		}

		if (StringUtil.isNotEmpty(sourceDir)) {
			try {
				String signatures = ApkUtil.getSignatures(sourceDir);
				if (StringUtil.isNotEmpty(signatures)) {
					if (StringUtil.equals(signatures, app.mSignatures)) {
						return 1;
					} else {
						return isSystem ? 3 : 2;
					}
				}
			} catch (Exception e) {
				LQLog.logW(e.getMessage(), e);
			}
		}
		return 0;
	}

}
