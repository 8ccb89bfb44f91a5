/*
 * Drives one app's download button and text progress bar on a detail page. setupButtonStatus
 * derives a status from the installed version and the app's download record, found through
 * PackageInfos and then queried in DownloadManager. It sets the button label and shows the bar
 * only while a download is running, queued, paused or failed. A content observer on the download
 * URI reruns it on the main thread whenever downloads change, and onClick acts on the status shown
 * and then refreshes. After release, the observer and click handling stop, and setupButtonStatus
 * does nothing.
 */
package com.cydedex.android.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.liqu.market.model.AppDetail;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.cydedex.android.R;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.ui.view.TextProgressBar;
import com.cydedex.android.util.GlobalUtil;

import java.io.File;

/**
 * 详情页的下载按钮和文字进度条：按安装状态和下载记录显示 下载/暂停/继续/安装/更新/打开，点击时执行对应操作
 */
public class ProgressTextDownloadHelper implements View.OnClickListener {

    /**
     * These are the button states; the value at click time is passed to the listener.
     */
    public static final int STATUS_DOWNLOAD = 0;
    public static final int STATUS_UPDATE = 1;
    public static final int STATUS_PAUSE = 2;
    public static final int STATUS_RESUME = 3;
    public static final int STATUS_INSTALL = 4;
    public static final int STATUS_OPEN = 5;

    public interface OnDownloadButtonClickListener {
        /**
         * @param statusCode 点击时按钮的状态（STATUS_*）
         */
        void onClick(int statusCode);
    }

    private Activity mActivity;
    private AppDetail mAppDetail;
    private TextProgressBar mProgressBar;
    private Button mButton;
    private OnDownloadButtonClickListener mListener;
    private DownloadManager mDownloadManager;
    /**
     * This main-looper handler serves both the observer and the download callback, so every view
     * update runs on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private int mStatus;
    /**
     * -1 means the current status has no download record; setupButtonStatus sets it, and pause and
     * resume use it.
     */
    private long mDownloadId = -1;
    private String mLocalFile;
    private int mInstalledVersionCode;
    private boolean mObserving;
    /**
     * Once true, the observer cannot be registered again and refreshes stop.
     */
    private boolean mReleased;

    private ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            setupButtonStatus();
        }
    };

    public ProgressTextDownloadHelper(Activity activity, AppDetail appDetail, TextProgressBar progressBar,
            Button button, OnDownloadButtonClickListener listener) {
        mActivity = activity;
        mAppDetail = appDetail;
        mProgressBar = progressBar;
        mButton = button;
        mListener = listener;
        mDownloadManager = DownloadManager.getInstance(activity);
        mButton.setOnClickListener(this);
        // Max 100 lets the integer percent go straight into setProgress. The constructor does not
        // refresh, so the button keeps its layout text until a download change or an explicit
        // setupButtonStatus call.
        mProgressBar.setMax(100);
        // 详情通常在页面注册观察者之后才返回，这里自己注册，release/unregister 时注销
        registerDownloadObserver();
    }

    public void registerDownloadObserver() {
        // The mObserving guard makes repeated calls register only once; the mReleased guard blocks
        // registering after release.
        if (!mObserving && !mReleased) {
            mActivity.getContentResolver().registerContentObserver(DownloadManager.CONTENT_URI, true, mObserver);
            mObserving = true;
        }
    }

    public void unregisterDownloadObserver() {
        if (mObserving) {
            mActivity.getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
    }

    public void release() {
        // Unregistering comes first; setting mReleased then blocks re-registering and makes any
        // late observer callback return early.
        unregisterDownloadObserver();
        mReleased = true;
        mButton.setOnClickListener(null);
        mListener = null;
    }

    /**
     * 读取安装状态和下载记录，设置按钮文字和进度
     */
    public void setupButtonStatus() {
        if (mReleased) {
            return;
        }
        String packageName = mAppDetail.mPackageName;
        // A null package name gives version 0 and no record, so the button ends on download.
        mInstalledVersionCode = getInstalledVersionCode(packageName);
        PackageInfos pi = packageName == null ? null
                : PackageInfos.getPackageInfo(mActivity.getContentResolver(), packageName);

        int downloadStatus = 0;
        long current = 0;
        long total = 0;
        mDownloadId = -1;
        mLocalFile = null;
        // 已安装记录之后留下的旧下载不再算数
        if (pi != null && pi.getState() != PackageState.INSTALLED && pi.getDownloadId() > 0) {
            mDownloadId = pi.getDownloadId();
            // Only this id is queried; if the row is gone, status stays 0 and the record counts as
            // absent, although mDownloadId keeps the id.
            Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(mDownloadId), null);
            try {
                if (cursor.moveToFirst()) {
                    downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    current = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_CURRENT_BYTES));
                    total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_BYTES));
                    mLocalFile = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILE));
                }
            } finally {
                cursor.close();
            }
        }
        // Integer percent; for example, 3,500,000 of 10,000,000 bytes gives 35, and a total of 0
        // or less gives 0.
        int percent = total > 0 ? (int) (current * 100 / total) : 0;

        String progressText = null;
        // Checked first, so an installed version at least as new as the detail's always shows
        // open. For example, installed 12 and detail 12 gives open. Installed 11 goes on to the
        // download checks and, with no record, ends on update.
        if (mInstalledVersionCode > 0 && mInstalledVersionCode >= mAppDetail.mVersionCode) {
            mStatus = STATUS_OPEN;
        } else if (DownloadManager.isDownloadRunning(downloadStatus)) {
            mStatus = STATUS_PAUSE;
            progressText = mActivity.getString(R.string.detail_progress_downloading, percent);
        } else if (DownloadManager.isDownloadQueue(downloadStatus)) {
            mStatus = STATUS_PAUSE;
            progressText = mActivity.getString(R.string.detail_progress_waiting);
        } else if (DownloadManager.isDownloadPause(downloadStatus)) {
            mStatus = STATUS_RESUME;
            progressText = mActivity.getString(R.string.detail_progress_paused, percent);
        } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
            mStatus = STATUS_RESUME;
            progressText = mActivity.getString(R.string.detail_progress_failed, percent);
        } else if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL && mLocalFile != null
                && new File(mLocalFile).exists()) {
            // A successful download counts only if its local file still exists; otherwise the
            // status falls through to update or download.
            mStatus = STATUS_INSTALL;
        } else if (mInstalledVersionCode > 0) {
            mStatus = STATUS_UPDATE;
        } else {
            mStatus = STATUS_DOWNLOAD;
        }

        mButton.setText(mActivity.getString(getButtonTextRes(mStatus)));
        if (progressText != null) {
            mProgressBar.setProgress(percent);
            mProgressBar.setText(progressText);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Any status not listed gets the download label.
     */
    private static int getButtonTextRes(int status) {
        switch (status) {
            case STATUS_UPDATE:
                return R.string.detail_btn_update;
            case STATUS_PAUSE:
                return R.string.detail_btn_pause;
            case STATUS_RESUME:
                return R.string.detail_btn_continue;
            case STATUS_INSTALL:
                return R.string.detail_btn_install;
            case STATUS_OPEN:
                return R.string.detail_btn_open;
            default:
                return R.string.detail_btn_download;
        }
    }

    /**
     * Returns 0 for a null name or a package that is not installed; otherwise it returns the int
     * versionCode field.
     */
    private int getInstalledVersionCode(String packageName) {
        if (packageName == null) {
            return 0;
        }
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
        // The status is read before the listener runs, so the action matches the label the user
        // saw even if the listener triggers a refresh.
        int status = mStatus;
        if (mListener != null) {
            mListener.onClick(status);
        }
        switch (status) {
            case STATUS_DOWNLOAD:
            case STATUS_UPDATE:
                startDownload();
                // Returns without refreshing; the download callback refreshes instead.
                return;
            case STATUS_PAUSE:
                mDownloadManager.pause(mDownloadId);
                break;
            case STATUS_RESUME:
                mDownloadManager.resume(mDownloadId);
                break;
            case STATUS_INSTALL:
                // STATUS_INSTALL is chosen only when mLocalFile was non-null and existed.
                GlobalUtil.startAppInstall(mActivity, new File(mLocalFile));
                break;
            case STATUS_OPEN:
                openApp();
                break;
            default:
                break;
        }
        // Refreshes right after pause, resume, install or open; the observer refreshes again when
        // the download table changes.
        setupButtonStatus();
    }

    private void startDownload() {
        // 已安装旧版本时才用增量包
        Helper.downloadApp(mActivity, mAppDetail,
                mInstalledVersionCode > 0 && mInstalledVersionCode < mAppDetail.mVersionCode,
                new Helper.OnDownloadFileListener() {
                    @Override
                    public void onDownload(final long downloadId, int errorCode) {
                        // The callback may run on a pool thread, so the toast and refresh are
                        // posted to the main handler; an id below 0, for example from the
                        // no-network path, shows the failure toast.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (downloadId < 0) {
                                    GlobalUtil.shortToast(mActivity, R.string.detail_toast_download_failed);
                                }
                                setupButtonStatus();
                            }
                        });
                    }
                });
    }

    private void openApp() {
        // Returns null when the package has no launcher activity or is no longer installed, and
        // then nothing happens.
        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(mAppDetail.mPackageName);
        if (intent != null) {
            mActivity.startActivity(intent);
        }
    }
}
