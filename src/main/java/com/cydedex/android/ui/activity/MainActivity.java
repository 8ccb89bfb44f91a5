/*
 * Runs the market client's main screen: four radio-button tabs swap fragments in one container,
 * and background work checks for a client update, counts app updates and may open an app referred
 * by a downloaded file. onCreate builds the views, then starts the client-update check, the
 * update-count request and the file scan, then registers a local broadcast receiver and starts
 * LatestAppService. Every network request goes through CacheManager with the one listener
 * mOnCacheListener, which branches on the request id and chains further work, such as the
 * patch-list request after an update count. Results are shared through Helper's static fields,
 * preferences and local broadcasts, which the receiver in this class also consumes to update the
 * badge.
 */
package com.cydedex.android.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.StateListDrawable;
import android.liqu.market.model.App;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.model.Update;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.PreferenceManager;
import android.liqucn.util.StringUtil;
import android.liqucn.util.codec.MD5;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.Configs;
import com.cydedex.android.MarketApplication;
import com.cydedex.android.MarketConstants;
import com.cydedex.android.R;
import com.cydedex.android.Settings;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.cache.CacheManager;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.database.DatabaseHelper;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.listener.ThemeChange;
import com.cydedex.android.manager.MyActivityManager;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.service.LatestAppService;
import com.cydedex.android.ui.fragment.FindAppFragment;
import com.cydedex.android.ui.fragment.GamesFragment;
import com.cydedex.android.ui.fragment.HomePageFragment;
import com.cydedex.android.ui.fragment.MyManagerFragment;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.ui.view.UpdatePopwindow;
import com.cydedex.android.util.GlobalUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ThemeChange so MyManagerFragment, which gets this activity as its listener, can ask
 * it to restart itself in night mode through isChange.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, TabHost.OnTabChangeListener ,ThemeChange{

	// Tab Type
	public static final int VIEW_TYPE_APP      = 1;
	/**
	 * Request ids handed to CacheManager.register; mOnCacheListener chooses its branch by
	 * comparing against them, so each id must stay distinct from the others.
	 */
	private static final int REQUEST_ID_UPDATE_COUNT  = 1;
	private static final int REQUEST_ID_PATCH_LIST    = 2;
	private static final int REQUEST_ID_CLIENT_UPDATE = 3;
	private static final int REQUEST_ID_HIGHDOWN = 6;
	private RadioButton mTabCareful;
	private RadioButton mTabGames;
	private RadioButton mTabFindApp;
	private RadioButton mTabMy;
	private Handler mHandler;
	/**
	 * Read from the 'deskstart' extra in onCreate; when true, a single back press finishes the
	 * activity instead of the two-press rule.
	 */
	private boolean deskstart=false;
	/**
	 * Milliseconds between retries while the update popup waits for a laid-out main view; with 5
	 * the runnable reposts about every 5 ms until width and height are both positive.
	 */
	private int retryDelay = 5;
	/**
	 * Filled only by the saved-preferences path in setupClientUpdateData; the network path in
	 * onCacheSuccess uses a local variable of the same name.
	 */
	private Update updateInfo;
	// Update Information
	private List<IItem> mUpdateList;
	// Ignore Information
	private List<IItem> mIgnoreList;
	/**
	 * Kept so setupHighDownload starts no second scan while an earlier one is still alive.
	 */
	private HighDownloadThread mHighDownloadThread;
	/**
	 * Time of the first press in the current two-press exit window; 0 means no press yet.
	 */
	private long lastBackPressedTime;
	/**
	 * Reused by the network update path, so repeated responses configure one popup; the
	 * saved-preferences path builds its own local instance.
	 */
	private UpdatePopwindow updatePopwindow=null;
	/**
	 * Created only when an update notification is scheduled; it is cancelled on a confirmed back
	 * exit and in onDestroy, so the delayed notification task is dropped when the screen ends.
	 */
	private Timer timer;
	/**
	 * Badge image whose visibility follows the update count received by broadcast: visible above
	 * zero, gone otherwise.
	 */
	public ImageView homeport;
	private FragmentManager fragmentManager;
	private HomePageFragment homePageFragment;
	private GamesFragment gamesFragment;
	private FindAppFragment appFragment;
	private MyManagerFragment myFragment;
	/**
	 * The fragment currently visible; showFragment hides it before showing or adding the next one,
	 * then replaces it.
	 */
	private Fragment showFg;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        deskstart=getIntent().getBooleanExtra("deskstart", false);
        // Created on the main thread, so the popup retry runnables posted to it run on the UI
        // thread.
        mHandler=new Handler();
		// setupViews must run before registerIntentReceiver, because the receiver writes to
		// homeport, which is only found at the end of setupViews.
		setupViews();
		// These three calls only start work; their results arrive later through mOnCacheListener
		// in whatever order the responses finish.
		setupClientUpdateData();
		setupUpdateNumData();
		setupHighDownload();
		registerIntentReceiver();
		startService(new Intent(this, LatestAppService.class));
    }

	@Override
	protected int getStatusBarColor() {
		return this.getResources().getColor(R.color. default_background);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Removing the saved fragment state under this key keeps a recreated activity from
		// restoring old tab fragments next to the new ones setupViews creates for its null fields.
		if(outState!=null)
		outState.remove("android:support:fragments");
	}

	/**
	 * Reached from onNewIntent when key_home_action is 9: clears the tab fragments in one
	 * transaction, opens WelcomeActivity and finishes this screen.
	 */
	@Override
	protected void protectApp() {
		// Fragment fields that were never created are still null here, so only the others are removed.
		if (fragmentManager!=null){
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			if (homePageFragment!=null) transaction.remove(homePageFragment);
			if (gamesFragment!=null) transaction.remove(gamesFragment);
			if (appFragment!=null) transaction.remove(appFragment);
			if (myFragment!=null) transaction.remove(myFragment);
			transaction.commit();
		}
		startActivity(new Intent(this,WelcomeActivity.class));
		finish();
	}

	@Override
	public void onDestroy() {
		// Pairs with registerIntentReceiver in onCreate; the timer is cancelled too so no
		// scheduled notification task outlives the activity.
		unregisterIntentReceiver();
		if (timer!=null){
			timer.cancel();
			timer=null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void setupViews() {
		super.setupViews();
		mTabCareful = findViewById(R.id.home_tab_careful);//美编推荐
		mTabGames = findViewById(R.id.home_tab_game);//美编游戏
		mTabFindApp = findViewById(R.id.home_tab_findapp);//发现游戏
		mTabMy       = findViewById(R.id.home_tab_my);//用户信息
		// All four tabs share onClick; the empty StateListDrawable replaces each radio button's
		// default indicator.
		RadioButton[] buttons = new RadioButton[] {
				mTabCareful,mTabGames,mTabFindApp,mTabMy };

		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setOnClickListener(this);
			buttons[i].setButtonDrawable(new StateListDrawable());
		}

		fragmentManager = getSupportFragmentManager();
		// isChange sets this extra when it restarts the activity, so a night-mode restart opens on
		// the My tab instead of home.
		boolean isNightMode=getIntent().getBooleanExtra("nightMode",false);
		if (isNightMode){
			boolean isAdd=false;
			// Every creation of MyManagerFragment, here and in onClick, registers this activity as
			// its theme listener so isChange can be triggered from it.
			if (myFragment==null){
				myFragment=new MyManagerFragment();
				myFragment.setThemeChangeListener(this);
				isAdd=true;
			}
			showFragment(myFragment,4,isAdd);
			mTabMy.setChecked(true);
		}else {
			boolean isAdd=false;
			if (homePageFragment==null) {
				homePageFragment = new HomePageFragment();
				isAdd=true;
			}
			showFragment(homePageFragment,1,isAdd);
			mTabCareful.setChecked(true);
		}
		homeport = findViewById(R.id.img_home_port);
	}

	@Override
	public void onClick(View v) {
		// The builder holds the analytics event name for the tapped tab; the back button leaves it
		// empty, so no event is sent for it.
		StringBuilder builder = new StringBuilder();
		switch (v.getId()) {
		case R.id.home_tab_careful:
			mTabCareful.setChecked(true);
			boolean isAddHome=false;
			if (homePageFragment==null){
				homePageFragment=new HomePageFragment();
				isAddHome=true;
			}
			showFragment(homePageFragment,1,isAddHome);
			builder.append("mainRecommend");
			break;
		case R.id.home_tab_game:
			mTabGames.setChecked(true);
			boolean isAddGames=false;
			if (gamesFragment==null){
				gamesFragment=new GamesFragment();
				isAddGames=true;
			}
			showFragment(gamesFragment,2,isAddGames);
			builder.append("game");
			break;
		case R.id.home_tab_findapp:
			mTabFindApp.setChecked(true);
			boolean isAddFindApp=false;
			if (appFragment==null){
				appFragment=new FindAppFragment();
				isAddFindApp=true;
			}
			showFragment(appFragment,3 ,isAddFindApp);
			builder.append("findapp");
			break;
		case R.id.home_tab_my:
			mTabMy.setChecked(true);
			boolean isAddMy=false;
			if (myFragment==null){
				myFragment=new MyManagerFragment();
				myFragment.setThemeChangeListener(this);
				isAddMy=true;
			}
			showFragment(myFragment,4, isAddMy);
			builder.append("my");
			break;
		case R.id.title_back_button:
			onBackPressed();
			break;
		}
		if(builder.length() > 0){
			MobclickAgent.onEvent(MainActivity.this, builder.toString());
		}
	}

	/**
	 * The tag is "TAG"+tag (1 home, 2 games, 3 find app, 4 my). In every branch except the add
	 * branch, the fragment is only shown, so isAdd just decides when a new add is needed. showFg
	 * is updated even when nothing is committed because the activity is finishing.
	 */
	private void showFragment(Fragment fragment, int tag, boolean isAdd) {
		// Example: on the first Games tap, gamesFragment is new and not added, no 'TAG2' fragment
		// exists and isAdd is true, so home is hidden and Games is added under 'TAG2'; a later tap
		// finds it added and only hides and shows.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (fragment.isAdded()){
			if (showFg!=null){
				transaction.hide(showFg).show(fragment);
			}else {
				transaction.show(fragment);
			}
		}else if (getSupportFragmentManager().findFragmentByTag("TAG"+tag)!=null){
			if (showFg!=null){
				transaction.hide(showFg).show(fragment);
			}else {
				transaction.show(fragment);
			}
		}else if (isAdd){
			if (showFg!=null){
				transaction.hide(showFg).add(R.id.linear_fragment,fragment,"TAG"+tag);
			}else {
				transaction.add(R.id.linear_fragment,fragment,"TAG"+tag);
			}
		}else {
			if (showFg!=null){
				transaction.hide(showFg).show(fragment);
			}else {
				transaction.show(fragment);
			}
		}
		showFg=fragment;
		// executePendingTransactions runs the commit at once, so isAdded() is already true when
		// the same tab is tapped again.
		if (!isFinishing()){
			transaction.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}

	}

	/**
	 * Builds the update parameters off the main thread, then registers the request in
	 * onPostExecute; the response reaches mOnCacheListener as REQUEST_ID_UPDATE_COUNT. The
	 * receiver calls this again for install, uninstall and any other matched action without its
	 * own branch.
	 */
	protected void setupUpdateNumData() {

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return Helper.getUpdateParams(MainActivity.this);
			}

			@Override
			protected void onPostExecute(String result) {
				RequestInfo info = ApiRequest.getAppUpdateListRequest(result);
				CacheManager.getInstance(MainActivity.this).register(
						REQUEST_ID_UPDATE_COUNT, info, mOnCacheListener);

			}

		}.execute();
		
	}
	
	private void setupHighDownload(){
		// The scan runs only when the manifest meta-data HIGHDOWNLOAD is 'h01' and the
		// 'highdown_finish' flag has not yet been stored.
		Object object = ApkUtil.getMetaData(this, "HIGHDOWNLOAD");
		if (null != object && StringUtil.equals(object.toString(), "h01") 
				&& !PreferenceManager.getInstance(this).getSharedBoolean("highdown_finish", false)) {
			if (null == mHighDownloadThread || !mHighDownloadThread.isAlive()) {
				try {
					mHighDownloadThread = new HighDownloadThread();
					mHighDownloadThread.start();
				} catch (Exception e) {
					LQLog.logE(e.getMessage(), e);
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// An 'exit' extra finishes the activity before the new intent can replace getIntent().
		if ( intent.getBooleanExtra("exit", false) ) {
			finish();
			return;
		}
		super.onNewIntent(intent);
		setIntent(intent);
		// A missing extra defaults to 6, so only an explicit 9 leads to protectApp.
		int onWhat=intent.getIntExtra("key_home_action",6);

		if (onWhat==9){
			protectApp();
			return;
		}
	}

	@Override
	public void onBackPressed() {
		if (deskstart) {
			Helper.cancelUpdateNotification(this);
			finish();
		}else {
			// Example: presses at 0 s and 2 s exit; presses at 0 s and 4 s only toast again,
			// starting a new 3-second window at 4 s.
			if (lastBackPressedTime==0||System.currentTimeMillis()-lastBackPressedTime>3000){
				lastBackPressedTime=System.currentTimeMillis();
				GlobalUtil.shortToast(MainActivity.this,R.string.toast_exit_press_back_again);
			}else {
				if (timer!=null){
					timer.cancel();
					timer=null;
				}
				Helper.cancelUpdateNotification(this);
				finish();
			}
		}
	}
	
	private void registerIntentReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// Only these five actions reach mReceiver; the install and uninstall actions have no
		// branch of their own and fall to the final else.
		intentFilter.addAction("liqu.intent.action.UPDATE_NUM_CHANGE");
		intentFilter.addAction("liqu.intent.action.APK_PACKAGE_INSTALLED");
		intentFilter.addAction("liqu.intent.action.APK_PACKAGE_UNINSTALLED");
		intentFilter.addAction("liqu.intent.action.CHANGE_TAB");
		intentFilter.addAction("liqu.intent.action.change.model");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
	}
	
	private void unregisterIntentReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("liqu.intent.action.CHANGE_TAB")) {
				intent.getStringExtra("extra_data");
			} else if (intent.getAction().equals("liqu.intent.action.UPDATE_NUM_CHANGE")) {
				int num = intent.getIntExtra("num", 0);
				// Helper.updateNum keeps the count for a MyManagerFragment created later; one that
				// is already added gets it directly.
				Helper.updateNum = num;
				if (myFragment!=null&&myFragment.isAdded()){
					myFragment.setUpdateNum(num);
				}
				if (num>0){
					homeport.setVisibility(View.VISIBLE);
				}else {
					homeport.setVisibility(View.GONE);
				}
			} else if (intent.getAction().equals("liqu.intent.action.change.model")){
				// A model change closes this screen.
				finish();
			}else {
				// Package installs and removals re-run the update count, which in turn
				// rebroadcasts UPDATE_NUM_CHANGE and refreshes the badge.
				setupUpdateNumData();
			}
		}
	};
	
	/**
	 * One listener serves all four request ids. onCacheFailed is empty, so a failed request leaves
	 * the previous Helper lists, badge and popup state as they were.
	 */
	private OnCacheListener mOnCacheListener = new OnCacheListener() {
		
		@Override
		public void onCacheSuccess(final int requestId, RequestInfo requestInfo, Object data) {
			if (requestId == REQUEST_ID_UPDATE_COUNT) {
				AppListWrapper wrapper = ApiResponse.getAppList((String) data);
				// A null wrapper or list ends the handler. An empty list clears the Helper lists and
				// sends a count of zero.
				if (wrapper == null || wrapper.mAppList == null) {
					return;
				}
				
				if(wrapper != null && wrapper.mAppList != null) {
					// Loaded once per response; both the list split and the per-app skip below
					// look up apps by package name.
					Map<String, IgnoreUpdate> ignoreMap = new DatabaseHelper(MainActivity.this).getIgnoreUpdateMap();
					mUpdateList = new ArrayList<IItem>();
					mIgnoreList = new ArrayList<IItem>();
					
					int count = 0;
					StringBuffer sbmsg=new StringBuffer();
					
					// An ignored package always lands in mIgnoreList but still counts when its
					// ignored version code differs from the offered one. Example: ignored at 20,
					// offered 21 is listed as ignored and counted; offered 20 is listed as ignored
					// and skipped.
					for (App app : wrapper.mAppList) {
						if (ignoreMap.containsKey(app.mPackageName)) {
							mIgnoreList.add(app);
						} else {
							mUpdateList.add(app);
						}
						IgnoreUpdate ignoreApp = ignoreMap.get(app.mPackageName);
						if (ignoreApp != null && ignoreApp.mVersionCode == app.mVersionCode) {
							continue;
						}
						
						// Only the first two counted app names go into the message, joined by the
						// separator; later apps only raise count.
						count++;
						if (count == 1) {
							sbmsg.append(app.mName);
						} else if (count == 2) {
							sbmsg.append("、");
							sbmsg.append(app.mName);
						}
					}
					
					// Save to Helper
					Helper.updateList = mUpdateList;
					Helper.ignoreList = mIgnoreList;
					Helper.ignoreMap  = ignoreMap;
					
					// The count is broadcast even when zero, which lets the receiver hide the
					// homeport badge.
					Helper.sendUpdateNumChangeBroadcast(LocalBroadcastManager.getInstance(MainActivity.this), count);
					if (count > 0) {
						// More than two counted apps get the 'and others' suffix; one or two get
						// the plain suffix.
						if(count>2){
							sbmsg.append("等应用更新了");
						}else{
							sbmsg.append("更新了");
						}
						final String notifyMessage=sbmsg.toString();
						final int updateNum=count;
						// A notification needs the user setting on and more than a day since
						// client_notify_time; that time is stored when the task is scheduled, not
						// when the notification is posted.
						if(Settings.getInstance(MainActivity.this).isNotificationVersionUpdate()) {
							if(isNeedToNotification()) {
								// The task runs 30 seconds later on the timer's own thread; each
								// qualifying response assigns a new Timer to the field.
								timer = new Timer();
								TimerTask timerTask = new TimerTask() {

									@Override
									public void run() {
										Helper.postUpdateNotification(MainActivity.this, updateNum, notifyMessage);
									}

								};
								timer.schedule(timerTask, 30000);
								PreferenceManager.getInstance(MainActivity.this).putSharedLongAsyn(
										"client_notify_time", System.currentTimeMillis());
							}
						}
					}

					// The patch request covers the whole response list, ignored apps included;
					// requestPatchList then keeps only installed ones.
					requestPatchList(wrapper.mAppList);
				}
			} else if (requestId == REQUEST_ID_PATCH_LIST) {
				List<Patch> patches = ApiResponse.getPatchList((String) data);
				// Patches are written to the database and handed to the application object; an
				// exception from either is only logged.
				if(null != patches && patches.size() > 0) {
					try {
						new DatabaseHelper(MainActivity.this).addToPatach(patches);
						((MarketApplication) getApplication()).putPatch(patches);
					} catch (Exception e) {
						LQLog.logE(e.toString(), e);
					}
					
				}
			} else if (requestId == REQUEST_ID_CLIENT_UPDATE) {
				Update updateInfo = ApiResponse.getClientUpdate((String) data);
				// A response that cannot be parsed as an update opens a fixed market page in the
				// browser activity named by class; a device without that activity only logs the
				// exception.
				if (updateInfo == null) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");   
					Uri content_url = Uri.parse("http://www.market.example");   
					intent.setData(content_url);  
					intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");  
					try {
						startActivity(intent);  
					} catch (ActivityNotFoundException e) {
						LQLog.logE(e.toString(), e);
					}
				} else {
					if ( updateInfo != null ) {
						// The check time is stored before the version comparison, so any parsed
						// response, newer or not, pushes the next network check back by a day
						// through isNeedToCheckClientUpdate.
						PreferenceManager.getInstance(MainActivity.this).putSharedLongAsyn(
								"client_update_checktime", System.currentTimeMillis());
						if ( updateInfo.mVersionCode > ApkUtil.getVersionCode(MainActivity.this) ) {
							// A non-forced update is dropped when the user has ignored exactly this
							// version code. A forced one is shown regardless of the ignore entry.
							if (!updateInfo.mForceUpdate) {				
								IgnoreUpdate ignoreInfo = new DatabaseHelper(MainActivity.this).getIgnoreUpdateMap(
										MarketConstants.PACKAGE_NAME).get(MarketConstants.PACKAGE_NAME);
								if (ignoreInfo != null) {
									if ( updateInfo.mVersionCode == ignoreInfo.mVersionCode ) {
										return;
									}
								}
							}
							
							// Saving the offered update lets setupClientUpdateData show it on the
							// next launch without a network call, as long as the installed version
							// code is still lower.
							PreferenceManager.getInstance(MainActivity.this).putSharedInt(
									"client_update_version_code", updateInfo.mVersionCode);
							PreferenceManager.getInstance(MainActivity.this).putSharedString(
									"client_update_version_name", updateInfo.mVersionName);
							PreferenceManager.getInstance(MainActivity.this).putSharedString(
									"client_update_message", updateInfo.mMessage);
							PreferenceManager.getInstance(MainActivity.this).putSharedString(
									"client_update_url", updateInfo.mDownloadUrl);
							PreferenceManager.getInstance(MainActivity.this).putSharedBoolean(
									"client_update_force", updateInfo.mForceUpdate);
							if (updatePopwindow==null){
								updatePopwindow = new UpdatePopwindow(MainActivity.this, updateInfo);
							}
							updatePopwindow.setAttribute();
							updatePopwindow.initView();

							// Retry until the current activity's main view has been laid out
							Runnable runnable=new Runnable() {
								@Override
								public void run() {
									// The popup anchors on whichever activity MyActivityManager
									// reports as current, which may be another screen in front of
									// this one.
									View mainView = MyActivityManager.getInstance().getCurrentActivity().findViewById(R.id.main);
									if (mainView != null && mainView.getWidth() > 0 && mainView.getHeight() > 0) {
										updatePopwindow.showAtLocation(mainView, Gravity.CENTER, 0, 0);
										mHandler.removeCallbacks(this);
									} else {
										mHandler.postDelayed(this, retryDelay);
									}
								}
							};
							mHandler.post(runnable);
						}
					}
				}
			}else if (requestId==REQUEST_ID_HIGHDOWN){
				// A detail response that cannot be parsed opens nothing and leaves the flow unfinished.
				App app=ApiResponse.getAppDetail((String)data);
				if (app == null) {
					return;
				}
				Intent intent = new Intent(MainActivity.this, AppDetailActivity.class);
				intent.putExtra("extra_id", app.mId);
				intent.putExtra("extra_title", app.mName);
				intent.putExtra("extra_view_type", VIEW_TYPE_APP);
				intent.putExtra("extra_show_go_home", true);
				intent.putExtra("extra_is_highdown", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				// The flag is stored only after a parsed detail, so setupHighDownload scans again
				// on later launches until a lookup succeeds.
				PreferenceManager.getInstance(MainActivity.this).putSharedBooleanAsyn("highdown_finish", true);
			}
		}
		

		
		@Override
		public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException e) {
		}
	};
	
	/**
	 * Each installed app becomes 'package|fileMD5|offeredVersion|installedVersion', joined by
	 * commas; apps that are not installed, or whose lookup or hashing throws, are left out.
	 */
	private void requestPatchList(final List<App> list) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				StringBuffer buffer = new StringBuffer();
				for (App result : list) {
					try{
						App app = ApkUtil.getInstalledApp(MainActivity.this, result.mPackageName, true, false, false);
						if(null == app) {
							continue;
						}
						
						if(buffer.length() > 0) {
							buffer.append(",");
						}
						buffer.append(result.mPackageName);
						buffer.append("|");
						buffer.append(MD5.getFileMD5(new File(app.mFilePath)));
						buffer.append("|");
						buffer.append(result.mVersionCode);
						buffer.append("|");
						buffer.append(app.mVersionCode);
					} catch (Exception e) {
						LQLog.logE(e.toString(), e);
					}
				}
				
				return buffer.toString();
			}
			@Override
			protected void onPostExecute(String result) {
				// An empty string, as when none of the listed apps is installed, sends no request.
				if(result.length() > 0) {
					RequestInfo info = ApiRequest.getPatchListRequest(result);
					CacheManager.getInstance(MainActivity.this).register(REQUEST_ID_PATCH_LIST, info, mOnCacheListener);
				}
				return;
			}
		}.execute();
	}
	
	private void setupClientUpdateData() {
		// The -1 default means no update is saved; it never exceeds the installed version code, so
		// the code falls to the network check.
		int updateVersionCode = PreferenceManager.getInstance(this).getSharedInt(
				"client_update_version_code", -1);
		// A saved version above the installed one shows the stored update without a network
		// request; the background checks below decide whether it is shown.
		if ( updateVersionCode > ApkUtil.getVersionCode(this) ) {

			new AsyncTask<Void, Void, Boolean>() {
				
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean checkUpdate = PreferenceManager.getInstance(MainActivity.this).getSharedBoolean(
							"client_update_force", false);
					// As in onCacheSuccess, a non-forced update is suppressed when its version code
					// is ignored.
					if (!checkUpdate) {
						IgnoreUpdate ignoreInfo = new DatabaseHelper(MainActivity.this).getIgnoreUpdateMap(
								MarketConstants.PACKAGE_NAME).get(MarketConstants.PACKAGE_NAME);
						if (ignoreInfo != null) {
							if (updateVersionCode == ignoreInfo.mVersionCode) {
								return false;
							}
						}
					}
					// A client download already running, queued or paused suppresses the popup, so
					// it is not offered again during that download.
					PackageInfos pi = PackageInfos.getPackageInfo(getContentResolver(), MarketConstants.PACKAGE_NAME);
					if (pi != null) {
						int downloadState = pi.getDownloadState(MainActivity.this);
						
						if (DownloadManager.isDownloadRunning(downloadState) || 
								DownloadManager.isDownloadQueue(downloadState) ||
								DownloadManager.isDownloadPause(downloadState)) {
							return false;
						}
					}
					return true;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					if ( result ) {
						updateInfo = new Update();
						updateInfo.mDownloadUrl = PreferenceManager.getInstance(MainActivity.this).getSharedString(
								"client_update_url", "");
						updateInfo.mForceUpdate = PreferenceManager.getInstance(MainActivity.this).getSharedBoolean(
								"client_update_force", false);
						updateInfo.mVersionCode = PreferenceManager.getInstance(MainActivity.this).getSharedInt(
								"client_update_version_code", 0);
						updateInfo.mMessage = PreferenceManager.getInstance(MainActivity.this).getSharedString(
								"client_update_message", "");
						if (!updateInfo.mForceUpdate) {				
							IgnoreUpdate ignoreInfo = new DatabaseHelper(MainActivity.this).getIgnoreUpdateMap(
									MarketConstants.PACKAGE_NAME).get(MarketConstants.PACKAGE_NAME);
							if (ignoreInfo != null) {
								if ( updateInfo.mVersionCode == ignoreInfo.mVersionCode ) {
									return;
								}
							}
						}
						// This local popup is separate from the updatePopwindow field, so the
						// network path can still build its own later.
						final UpdatePopwindow updatePopwindow = new UpdatePopwindow(MainActivity.this, updateInfo);
						updatePopwindow.setAttribute();
						updatePopwindow.initView();
						Runnable runnable=new Runnable() {
							@Override
							public void run() {
								View mainView = MyActivityManager.getInstance().getCurrentActivity().findViewById(R.id.main);
								if (mainView != null && mainView.getWidth() > 0 && mainView.getHeight() > 0) {
									updatePopwindow.showAtLocation(mainView, Gravity.CENTER, 0, 0);
									mHandler.removeCallbacks(this);
								} else {
									mHandler.postDelayed(this, retryDelay);
								}
							}
						};

						mHandler.post(runnable);
					}
				}
			}.execute();
			
		} else {
			// The network check runs at most once per day, measured from client_update_checktime.
			if (isNeedToCheckClientUpdate()) {
				RequestInfo info = ApiRequest.getClientUpdateRequest();
				CacheManager.getInstance(this).register(REQUEST_ID_CLIENT_UPDATE, info, mOnCacheListener);
			}
		}
	}
	
	private boolean isNeedToCheckClientUpdate() {
		long checkTime = PreferenceManager.getInstance(this).getSharedLong(
				"client_update_checktime", -1);
		// With the -1 default the check is always due on first run.
		return (System.currentTimeMillis() > (checkTime + DateUtils.DAY_IN_MILLIS));
	}
	
	private boolean isNeedToNotification() {
		long noitifyTime = PreferenceManager.getInstance(this).getSharedLong(
				"client_notify_time", -1);
		// Same one-day window as the update check, keyed on client_notify_time and written when a
		// notification is scheduled.
		return (System.currentTimeMillis() > (noitifyTime + DateUtils.DAY_IN_MILLIS));
	}

	private class HighDownloadThread extends Thread {

		@Override
		public void run() {
			// Runs on its own thread; its only output is a cache request or the finish flag, and
			// the request's response returns through mOnCacheListener.
			List<String> pathList = Configs.getInstance(MainActivity.this).getBrowserDownPathList();
			if (null == pathList || pathList.isEmpty()) {
				return;
			}
			
			File newFile = null;
			for (String path : pathList) {
				File file = new File(Environment.getExternalStorageDirectory(), path);
				if (!file.exists()) {
					continue;
				}
				File[] files = file.listFiles();
				if (null == files || files.length == 0) {
					continue;
				}
				
				for (File f : files) {
					// Only names shaped like "highdown_<package>_<digits><any char>_liqu..."
					// match; the package name is later cut out between the first underscore and
					// that tail.
					if (f.getName().matches("^highdown_[A-Za-z0-9_\\.]*_[0-9]*._liqu(.)*")) {
						Log.d("path", "path = "+path+"  file = "+f.getName());
						// Across all configured directories, the matching file with the latest
						// lastModified wins.
						if (null == newFile || newFile.lastModified() < f.lastModified()) {
							newFile = f;
						}
					}
				}
				
				// A newest match older than 12 hours discards everything found so far
				if (null != newFile && newFile.lastModified() + 43200000L < System.currentTimeMillis()) {
					newFile = null;
				}
			}
				
			if (null != newFile) {
				String filename = newFile.getName();
				// For "highdown_com.a.b_12x_liqu", p is 9 and the name after it, less the matched
				// "_<digits><any char>_liqu..." tail, is "com.a.b"; underscores in the name stay.
				int p = filename.indexOf('_') + 1;
				String packagename = filename.substring(p).replaceFirst("_[0-9]*._liqu(.)*$", "");
				// A referral file that names this client itself marks the flow finished without a
				// lookup.
				if (StringUtil.equals(packagename, MarketConstants.PACKAGE_NAME)) {
					PreferenceManager.getInstance(MainActivity.this).putSharedBooleanAsyn("highdown_finish", true);
					return;
				}
				List<String> list = new ArrayList<String>();
				list.add(packagename);
				// Requests the app by package name; onCacheSuccess handles the reply as
				// REQUEST_ID_HIGHDOWN and opens AppDetailActivity.
				RequestInfo info = ApiRequest.getAppListByPackageRequest(list, null);
				CacheManager.getInstance(MainActivity.this).register(REQUEST_ID_HIGHDOWN, info, mOnCacheListener);
			}
		}
	}
	
	@Override
	public void onTabChanged(String s) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results on to the share library so its callbacks complete.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void isChange(boolean isNightStart) {
		// The restart always carries nightMode true, so setupViews in the new instance opens on
		// the My tab; the old instance finishes after the custom transition.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("nightMode", true);
		startActivity(intent);
		overridePendingTransition(R.anim.start_anim, R.anim.out_anim);
		finish();
	}
}
