/*
 * Base for the app's activities. onCreate applies status-bar styling, loads the native library and
 * prepares a dialog and a broadcast receiver. Between onResume and onPause the receiver listens on
 * the local broadcast manager for a login-check action. Each broadcast shows the shared dialog,
 * whose positive button uninstalls the package named in the broadcast, either through a root path
 * that records state in PackageInfos or through the system uninstall screen. Key events go to
 * ActivityHelper first, and static helpers convert between Intents and fragment argument Bundles.
 */
package com.cydedex.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.DeviceUtil;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.Settings;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.receiver.LiquReceiver;
import com.cydedex.android.ui.dialog.HistoryAlertDialog;
import com.cydedex.android.ui.util.ActivityHelper;
import com.cydedex.android.util.GlobalUtil;
import com.cydedex.android.util.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created during field initialisation, so it exists before onCreate and before any subclass
     * code runs; onDestroy releases it.
     */
    final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);
    HistoryAlertDialog remindDialog;
    DialogReceiver dialogReceiver;

    protected abstract int getStatusBarColor();

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        // Status bar styling is applied only from Android M upward; Flyme devices get their own
        // light mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtil.setTranslucentKeepVirtualNav(this);
            if (DeviceUtil.isFlyme())
                StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.TYPE_FLYME);
            else
                StatusBarUtil.StatusBarLightMode(this, StatusBarUtil.TYPE_M);
        }
        loadLibrary();
        dialogReceiver = new DialogReceiver();
        remindDialog = new HistoryAlertDialog(this);
    }

    @Override
    public void onResume() {
        // Registered here and unregistered in onPause, so the dialog appears only while this
        // activity is in the foreground, and each registration has a matching removal.
        IntentFilter intentFilter = new IntentFilter("com.fooww.soft.android.Presentation.LoginCheck");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialogReceiver,intentFilter);
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogReceiver);
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void protectApp() {
    }

    @SuppressWarnings("ConstantConditions")
    private void uninstallPackage(Context context, String packageName) {
        if (Settings.getInstance(context).isRootAutoInstallUninstall()) {
            PackageInfos pi = PackageInfos.getPackageInfo(context.getContentResolver(), packageName);
            if (pi == null)
                pi = PackageInfos.createNew(context.getContentResolver(), packageName,
                        StringUtil.makeSafe(ApkUtil.getInstalledAppName(context, packageName)));
            if (pi != null) {
                pi.setState(PackageState.UNINSTALLING);
                pi.commitChange(context.getContentResolver());
                Intent i = new Intent("liqu.intent.action.APK_UNINSTALLING");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
            new LiquReceiver.SystemUninstallTask(context, packageName).execute();
        } else {
            GlobalUtil.startUninstallActivity(context, packageName);
        }
    }

    /**
     * Throwable is caught so that a library which fails to load, such as with
     * UnsatisfiedLinkError, is logged with the device CPU ABI instead of crashing onCreate.
     */
    public void loadLibrary() {
        try {
            System.loadLibrary("liqupatch");
        } catch (Throwable e) {

            LQLog.logE(this, "CPU ABI:" + DeviceUtil.getCpuABI(), e);
        }
    }

    class DialogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // The isShowing check avoids calling show on a dialog that is already visible. The
            // positive listener is replaced on every broadcast, so the package from the latest
            // broadcast is the one uninstalled, using the application context rather than this
            // activity.
            if(!remindDialog.isShowing()){
                remindDialog.show();
            }
            remindDialog.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!StringUtil.isEmpty(intent.getStringExtra("uninstall_package"))){
                        uninstallPackage(MarketApplication.getInstance(), intent.getStringExtra("uninstall_package"));
                    }
                }
            });


        }
    }

    /*
     * init activity ui
     */
    protected void setupViews() {

    }

    /*
     * init activity data
     */
    protected void setupData() {

    }

    protected ActivityHelper getActivityHelper() {
        return mActivityHelper;
    }

    @Override
    public void onBackPressed() {
        // When this activity is hosted inside a parent activity, the back press goes to the parent
        // instead.
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // ActivityHelper sees the key first; when it returns true, the framework handling is
        // skipped.
        return mActivityHelper.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mActivityHelper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /*******************************************************************************************************************
     * Activity and Bundle relative methods
     ******************************************************************************************************************/


    /**
     * Open the activity described by the intent.
     *
     * @param intent The description of the Activity.
     */
    public void openActivityOrFragment(Intent intent) {
        // Open as activity
        startActivity(intent);
    }

    /**
     * Copy all data of Intent to Bundle.
     *
     * @param intent The intent be open.
     * @return Related bundle.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
        // Never returns null: a null intent yields an empty Bundle. The data Uri is stored under
        // "_uri" first and the extras are copied after it, so an extra also keyed "_uri" would
        // replace it.
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(extras);
        }

        return arguments;
    }

    /**
     * Copy all data of Bundle to Intent.
     *
     * @param arguments The arguments of fragment.
     * @return Related intent.
     */
    public static Intent fragmentArgumentsToIntent(Bundle arguments) {
        // Reverses intentToFragmentArguments: the "_uri" entry becomes the Intent data and is
        // removed from the extras, so a round trip restores both.
        Intent intent = new Intent();
        if (arguments == null) {
            return intent;
        }

        Uri data = arguments.getParcelable("_uri");
        if (data != null) {
            intent.setData(data);
        }

        intent.putExtras(arguments);
        intent.removeExtra("_uri");
        return intent;
    }

    /**
     * Get the height of StatusBar. If not found, just return 0.
     *
     * @param context The context of caller.
     * @return The StatusBar's height or 0 if not found.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        // getIdentifier returns 0 when the platform dimen is absent, which leaves the height at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    @Override
    protected void onDestroy() {
        // The helper is cleaned up before super.onDestroy runs.
        mActivityHelper.onDestory();
        super.onDestroy();
    }
}
