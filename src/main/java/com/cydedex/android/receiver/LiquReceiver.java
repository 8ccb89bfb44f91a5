/*
 * Handles system package broadcasts. On a fresh install or a replacement, it marks the package's
 * stored record INSTALLED, drops its cached patch and announces the install by local broadcast. On
 * a real uninstall, it deletes the record and announces that. A nested background task tries a
 * silent uninstall through a root shell command; if that fails, it puts an UNINSTALLING record
 * back to INSTALLED and opens the system uninstall screen.
 */
package com.cydedex.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.util.GlobalUtil;

/**
 * 系统的应用安装、替换、卸载广播：更新应用状态并转发为本地广播
 */
public class LiquReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        // Package broadcasts carry a package: URI whose scheme-specific part is the package name.
        String packageName = data.getSchemeSpecificPart();
        String action = intent.getAction();
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        // 覆盖安装时系统还会发 PACKAGE_REPLACED，只处理那一条
        if ((Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing)
                || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            PackageInfos pi = PackageInfos.getPackageInfo(context.getContentResolver(), packageName);
            // Only packages that already have a stored record get a state change; the others still
            // trigger the patch removal and the broadcast.
            if (pi != null) {
                pi.setState(PackageState.INSTALLED);
                pi.commitChange(context.getContentResolver());
            }
            // 旧版本的增量包已不适用
            MarketApplication.getInstance().removePatch(packageName);
            sendLocalBroadcast(context, Helper.ACTION_APK_PACKAGE_INSTALLED, packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
            PackageInfos.delete(context.getContentResolver(), packageName);
            sendLocalBroadcast(context, Helper.ACTION_APK_PACKAGE_UNINSTALLED, packageName);
        }
    }

    private static void sendLocalBroadcast(Context context, String action, String packageName) {
        Intent intent = new Intent(action);
        intent.putExtra(Helper.EXTRA_PACKAGE_NAME, packageName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 用 root 静默卸载；失败时恢复状态并打开系统卸载界面
     */
    public static class SystemUninstallTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private String mPackageName;

        public SystemUninstallTask(Context context, String packageName) {
            // Uses the application context so the task does not hold the calling activity while
            // the command runs.
            mContext = context.getApplicationContext();
            mPackageName = packageName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return GlobalUtil.runRootCommand("pm uninstall " + mPackageName);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                return;
            }
            PackageInfos pi = PackageInfos.getPackageInfo(mContext.getContentResolver(), mPackageName);
            // The state is restored only while it is still UNINSTALLING, so a state changed in the
            // meantime is not overwritten.
            if (pi != null && pi.getState() == PackageState.UNINSTALLING) {
                pi.setState(PackageState.INSTALLED);
                pi.commitChange(mContext.getContentResolver());
            }
            GlobalUtil.startUninstallActivity(mContext, mPackageName);
        }
    }
}
