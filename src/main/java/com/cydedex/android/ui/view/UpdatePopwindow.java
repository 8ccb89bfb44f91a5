/*
 * Shows a full-screen popup that offers an app update described by an Update record, and either
 * installs an already downloaded APK or starts a download. Callers construct it with an activity
 * and the record, then call setAttribute and initView before showing it, since those wire the
 * inflated layout into the window and its views. Confirm and the tip link share one path: if the
 * APK named app name plus version code plus ".apk" is found and installable, the popup closes and
 * installs it; otherwise an UpdateManager downloads it and reports progress to this popup's bar
 * and text. Before installing, the archive's package name and signatures must match the running
 * app.
 */
package com.cydedex.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.liqu.market.model.Update;
import android.liqu.market.util.ApkUtil;
import android.liqucn.util.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.android.MarketConstants;
import com.cydedex.android.R;
import com.cydedex.android.listener.SetClickable;
import com.cydedex.android.manager.MyActivityManager;
import com.cydedex.android.ui.util.UpdateManager;
import com.cydedex.android.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class UpdatePopwindow extends PopupWindow implements View.OnClickListener,SetClickable{
     private View vPopWindow;
     private TextView btnConfirm, btnCancel,tv_tips;
     private TextView content,tv_pg,tv_title;
     private ProgressBar pb;
     private Activity activity;
     private LinearLayout linearLayout,linearLayoutDown;
     private UpdateManager manager;
     private Update updateInfo;
     /**
      * Leaves activity, update data and layout unset, so setAttribute and initView can only be
      * used after the two-argument constructor.
      */
     public UpdatePopwindow(Context context) {
           super(context);
     }
     public UpdatePopwindow(Activity activity,Update updateInfo) {
           super(activity);
           this.activity=activity;
           this.updateInfo=updateInfo;
           LayoutInflater inflater = LayoutInflater.from(activity);
           // With a null root the attach flag has no effect, so the layout comes back detached,
           // ready for setContentView in setAttribute.
           vPopWindow =inflater.inflate(R.layout.pop_update, null, true);
     }
     public void setAttribute(){
        this.setContentView(vPopWindow);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // PopupWindow needs a non-null background for outside touches and the back key to dismiss
        // it on older platform versions.
        this.setBackgroundDrawable(new BitmapDrawable());
        // Alpha 1.0 keeps the activity window behind the popup fully opaque.
        backgroundAlpha(1.0f);
     }
     public void initView(){
        tv_title=vPopWindow.findViewById(R.id.tv_title);
        content=vPopWindow.findViewById(R.id.tv_content);
        tv_pg=vPopWindow.findViewById(R.id.tv_pg);
        tv_tips=vPopWindow.findViewById(R.id.tv_tips);
        btnConfirm=vPopWindow.findViewById(R.id.txt_confirm);
        btnCancel=vPopWindow.findViewById(R.id.txt_cancel);
        pb=vPopWindow.findViewById(R.id.pg);
        linearLayout=vPopWindow.findViewById(R.id.linear_update_out);
        linearLayoutDown=vPopWindow.findViewById(R.id.linear_update_out_down);
        tv_tips.setText(Html.fromHtml(activity.getString(R.string.update_tip_con)));
        tv_tips.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // For a forced update the outer areas get no click listener, so tapping outside cannot
        // close the popup, and it is not focusable, so back goes to the activity instead.
        if(!updateInfo.mForceUpdate){
            linearLayout.setOnClickListener(this);
            linearLayoutDown.setOnClickListener(this);
        }else{
            setFocusable(false);
        }
        // The title shows the version name stored under "client_update_version_name", falling back
        // to the installed version name when none is stored.
        tv_title.setText(activity.getString(R.string.update_title,PreferenceManager.getInstance(activity).getSharedString("client_update_version_name",ApkUtil.getVersionName(activity))));
        // The message is HTML; it is reduced to plain text and trimmed before display.
        content.setText(Html.fromHtml(updateInfo.mMessage).toString().trim());
     }
    public void backgroundAlpha(float bgAlpha)
    {
        // Applies to the whole activity window: 0 is fully transparent and 1 fully opaque.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_confirm:
                // The expected file name is the app name plus version code, so app name "X" and
                // version 42 give "X42.apk"; both Utils checks must pass before the install path
                // is taken.
                if(com.cydedex.android.util.Utils.getInstance(activity).FindAllapkFile(activity.getString(R.string.app_name)+updateInfo.mVersionCode+".apk")&&com.cydedex.android.util.Utils.getInstance(activity).isApkCanInstall(activity,activity.getString(R.string.app_name)+updateInfo.mVersionCode+".apk")){
                    if(manager!=null){
                        // Any running download is intercepted first, so it does not keep writing
                        // while the finished file is installed.
                        manager.setIntercept(true);
                    }
                    dismiss();
                    installApk();
                }else{
                    // A new manager replaces any earlier one; it gets the progress text and bar,
                    // and this popup as its SetClickable callback.
                    manager=new UpdateManager(activity, tv_pg, pb, updateInfo, this);
                    manager.setOnClick(this);
                    manager.downloadApk();
                // Confirm stays disabled while the download runs, so a second tap cannot start a
                // second download; setClick makes it clickable again.
                btnConfirm.setClickable(false);
                }
                break;
            case R.id.tv_tips:
                // Unlike confirm, the tip link intercepts any running manager before deciding,
                // even when it then starts a new download.
                if(manager!=null){
                    manager.setIntercept(true);
                }
                if(com.cydedex.android.util.Utils.getInstance(activity).FindAllapkFile(activity.getString(R.string.app_name)+updateInfo.mVersionCode+".apk")&&com.cydedex.android.util.Utils.getInstance(activity).isApkCanInstall(activity,activity.getString(R.string.app_name)+updateInfo.mVersionCode+".apk")){
                    if(manager!=null){
                        manager.setIntercept(true);
                    }
                    dismiss();
                    installApk();
                }else{
                    manager=new UpdateManager(activity, tv_pg, pb, updateInfo, this);
                    manager.setOnClick(this);
                    manager.downloadApk();
                    btnConfirm.setClickable(false);
                }
                break;
            case R.id.txt_cancel:
                // A forced update cannot be dismissed, so cancelling ends the whole process
                // instead.
                if(updateInfo.mForceUpdate){
                    System.exit(0);
                }else{
                    if(manager!=null){
                        manager.setIntercept(true);
                    }
                    dismiss();
                }
                break;
            // The outer areas only have listeners when the update is not forced, so these cases
            // are reached only then.
            case R.id.linear_update_out:
                dismiss();
                break;

            case R.id.linear_update_out_down:
                dismiss();
                break;
        }
    }
    private void timerTask(){
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                btnConfirm.setClickable(true);
            }
        };
        timer.schedule(task, 2000);
    }
    //安装应用
    private void installApk() {
        // Same folder and name rule as the check in onClick.
        File apkfile = new File(MarketConstants.PATH_ROOT +"/"+activity.getString(R.string.app_name)+updateInfo.mVersionCode + ".apk");
        if (!apkfile.exists()) {
            return;
        }
        // An archive from another package or signer is deleted rather than installed.
        if (!isSameAppAndSigner(apkfile)) {
            apkfile.delete();
            return;
        }
        Activity currentActivity = MyActivityManager.getInstance()
                .getCurrentActivity();
        // With no current activity the install is skipped, but the cleanup below still runs.
        if (currentActivity != null)
            FileUtils.install(currentActivity, apkfile);
        // Removes the other APKs in the folder and keeps the one just handed to the installer.
        deleteApkFiles(MarketConstants.PATH_ROOT, ".apk");
    }
    private boolean isSameAppAndSigner(File apkfile) {
        PackageManager pm = activity.getPackageManager();
        // Returns false when the archive can't be parsed, has no signatures, or names a different
        // package.
        PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !activity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element in order, so both the count
            // and the order must match.
            return own.signatures != null && Arrays.equals(archive.signatures, own.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * @param folderPath
     *            文件夹路径
     * @param suffix
     *            要删除文件的后缀名
     */
    public void deleteApkFiles(String folderPath, String suffix) {
        File file = new File(folderPath);
        File[] files = file.listFiles();
        for (File file2 : files) {
            if (file2.isFile() && file2.getName().endsWith(suffix)
                    && !file2.getName().contains(activity.getString(R.string.app_name)+updateInfo.mVersionCode)) {
                file2.delete();
            }
        }
    }

    @Override
    public void setClick(boolean clickable) {
        if(btnConfirm!=null){
            btnConfirm.setClickable(true);
        }
    }
}
