/*
 * Drives the download button of one list row. setViews binds the widgets, and setData binds an app
 * and its package info, then calls queryDownload, showState and updateObserver in that order.
 * queryDownload reads the download's status, bytes and file from DownloadManager and updates the
 * speed sample. showState picks one of eight button states by a fixed priority and updates the
 * button, progress bar and text. A ContentObserver is registered only while the button is attached
 * and the download is running, queued or paused. onClick acts according to the state that
 * showState last chose.
 */
package com.cydedex.android.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.Patch;
import android.liqucn.adapter.BaseAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.R;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.util.GlobalUtil;

import java.io.File;

/**
 * 列表行的下载按钮：按安装状态和下载记录显示文字、进度和速度，点击时下载、暂停、继续、安装或打开
 */
public class ListDownloadButtonBusiness implements View.OnClickListener {

    /**
     * These are chosen in showState and dispatched in onClick. BUTTON_BUSY disables the button.
     */
    private static final int BUTTON_DOWNLOAD = 0;
    private static final int BUTTON_UPDATE = 1;
    private static final int BUTTON_PAUSE = 2;
    private static final int BUTTON_RESUME = 3;
    private static final int BUTTON_INSTALL = 4;
    private static final int BUTTON_OPEN = 5;
    private static final int BUTTON_RETRY = 6;
    private static final int BUTTON_BUSY = 7;

    private Context mContext;
    private DownloadManager mDownloadManager;
    /**
     * Observer callbacks and download results run through this main-looper handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ProgressBar mProgressBar;
    private TextView mSpeedText;
    private Button mButton;

    private BaseAdapter<IItem> mAdapter;
    private PackageInfos mPackageInfos;
    private App mApp;
    private int mInstalledVersionCode;
    /**
     * When set, showState uses the alternate background and white text.
     */
    private boolean mZhuanTi;

    private int mButtonState;
    private long mDownloadId;
    private int mDownloadStatus;
    private long mCurrentBytes;
    private long mTotalBytes;
    private String mLocalFile;

    /**
     * Speed-sampling state. It is reset when the row is bound to another app or download id, and
     * when the download stops running.
     */
    private long mLastBytes;
    private long mLastTime;
    private String mSpeed = "";

    private boolean mAttached;
    /**
     * True while mObserver is registered, so register and unregister calls stay paired.
     */
    private boolean mObserving;

    private ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // If the status changed, the whole adapter is rebound. Otherwise only this row is
            // redrawn.
            int oldStatus = mDownloadStatus;
            queryDownload();
            if (oldStatus != mDownloadStatus) {
                // 状态变了（完成、失败、删除），整个列表重新绑定
                notifyAdapter();
            } else {
                showState();
            }
            // This re-check unregisters the observer once the download leaves the running, queued
            // and paused states.
            updateObserver();
        }
    };

    private View.OnAttachStateChangeListener mAttachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // Rows detached from the window stop observing, and rows attached again resume
            // observing.
            mAttached = true;
            updateObserver();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            mAttached = false;
            updateObserver();
        }
    };

    public ListDownloadButtonBusiness(Context context) {
        mContext = context;
        mDownloadManager = DownloadManager.getInstance(context);
    }

    public void setViews(ProgressBar progress, TextView speedText, Button button) {
        mProgressBar = progress;
        mSpeedText = speedText;
        // Listeners are swapped only when the button instance changes, so rebinding a row to the
        // same views does not add the attach listener twice. mAttached is read directly because an
        // already-attached view sends no attach event.
        if (mButton != button) {
            if (mButton != null) {
                mButton.removeOnAttachStateChangeListener(mAttachListener);
            }
            mButton = button;
            mButton.setOnClickListener(this);
            mButton.addOnAttachStateChangeListener(mAttachListener);
            mAttached = mButton.isAttachedToWindow();
        }
    }

    public void setData(BaseAdapter<IItem> adapter, PackageInfos pi, IItem item, int installedVersionCode) {
        mAdapter = adapter;
        mPackageInfos = pi;
        App app = (App) item;
        // With no package info the id is -1, and queryDownload treats any id of 0 or less as no
        // download.
        long downloadId = pi != null ? pi.getDownloadId() : -1;
        if (app != mApp || downloadId != mDownloadId) {
            mLastBytes = 0;
            mLastTime = 0;
            mSpeed = "";
        }
        mApp = app;
        mInstalledVersionCode = installedVersionCode;
        mDownloadId = downloadId;
        // This order matters: updateObserver depends on the mDownloadStatus that queryDownload has
        // just set.
        queryDownload();
        showState();
        updateObserver();
    }

    public int getVersionCode() {
        return mApp != null ? mApp.mVersionCode : 0;
    }

    public Patch getPatch() {
        if (mApp == null) {
            return null;
        }
        return MarketApplication.getInstance().getPatch(mApp.mPackageName);
    }

    public void setZhuanTi(boolean zhuanTi) {
        mZhuanTi = zhuanTi;
    }

    private void queryDownload() {
        // The fields are reset first, so no id, a null cursor or an empty cursor all leave status
        // 0, meaning no download.
        mDownloadStatus = 0;
        mCurrentBytes = 0;
        mTotalBytes = 0;
        mLocalFile = null;
        if (mDownloadId <= 0) {
            return;
        }
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(mDownloadId), null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                mDownloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                mCurrentBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_CURRENT_BYTES));
                mTotalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_BYTES));
                mLocalFile = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILE));
            }
        } finally {
            cursor.close();
        }

        // 速度：两次进度之间的字节数 / 时间
        long now = SystemClock.elapsedRealtime();
        // For example, the first running sample at 1,000,000 bytes only records a baseline. A
        // sample 800 ms later at 1,400,000 bytes gives 400,000×1000/800 = 500,000 B/s. Samples
        // less than 500 ms apart keep the previous speed text, and a drop in bytes shows as 0.
        if (mDownloadStatus == DownloadManager.STATUS_RUNNING) {
            if (mLastTime == 0) {
                mLastTime = now;
                mLastBytes = mCurrentBytes;
            } else if (now - mLastTime >= 500) {
                long speed = (mCurrentBytes - mLastBytes) * 1000 / (now - mLastTime);
                mSpeed = Formatter.formatFileSize(mContext, Math.max(speed, 0)) + "/s";
                mLastTime = now;
                mLastBytes = mCurrentBytes;
            }
        } else {
            // Any status other than running clears the baseline, so a resumed download starts a
            // fresh sample.
            mLastTime = 0;
            mSpeed = "";
        }
    }

    private void showState() {
        if (mApp == null || mButton == null) {
            return;
        }
        PackageState state = mPackageInfos != null ? mPackageInfos.getState() : null;
        boolean installed = mInstalledVersionCode > 0;
        // 已安装记录之后留下的旧下载不再算数
        boolean useDownload = state != PackageState.INSTALLED;
        boolean showProgress = false;
        String progressText = null;
        int textRes;

        // A successful download counts only while its file still exists.
        boolean downloaded = mDownloadStatus == DownloadManager.STATUS_SUCCESSFUL
                && mLocalFile != null && new File(mLocalFile).exists();

        // The checks run in priority order: uninstalling, installed and up to date, installing,
        // running, queued, paused, downloaded, failed, older version installed, not installed. For
        // example, installed version 10, offered version 12 and a paused download give
        // BUTTON_RESUME.
        if (state == PackageState.UNINSTALLING) {
            mButtonState = BUTTON_BUSY;
            textRes = R.string.list_btn_uninstalling;
        } else if (installed && mInstalledVersionCode >= mApp.mVersionCode) {
            mButtonState = BUTTON_OPEN;
            textRes = R.string.list_btn_open;
        } else if (state == PackageState.INSTALLING || state == PackageState.UPDATING) {
            // 安装界面被取消时状态停在安装中，文件还在就可以再次安装
            mButtonState = downloaded ? BUTTON_INSTALL : BUTTON_BUSY;
            textRes = downloaded ? R.string.list_btn_install : R.string.list_btn_installing;
        } else if (useDownload && DownloadManager.isDownloadRunning(mDownloadStatus)) {
            mButtonState = BUTTON_PAUSE;
            textRes = R.string.list_btn_pause;
            showProgress = true;
            progressText = getPercent() + "%  " + mSpeed;
        } else if (useDownload && DownloadManager.isDownloadQueue(mDownloadStatus)) {
            mButtonState = BUTTON_PAUSE;
            textRes = R.string.list_btn_waiting;
            showProgress = true;
            progressText = mContext.getString(R.string.list_download_waiting);
        } else if (useDownload && DownloadManager.isDownloadPause(mDownloadStatus)) {
            mButtonState = BUTTON_RESUME;
            textRes = R.string.list_btn_continue;
            showProgress = true;
            progressText = getPercent() + "%  " + mContext.getString(R.string.list_download_paused);
        } else if (useDownload && downloaded) {
            mButtonState = BUTTON_INSTALL;
            textRes = R.string.list_btn_install;
        } else if (useDownload && mDownloadStatus == DownloadManager.STATUS_FAILED) {
            mButtonState = BUTTON_RETRY;
            textRes = R.string.list_btn_retry;
        } else if (installed) {
            mButtonState = BUTTON_UPDATE;
            textRes = R.string.list_btn_update;
        } else {
            mButtonState = BUTTON_DOWNLOAD;
            textRes = R.string.list_btn_download;
        }

        mButton.setText(textRes);
        mButton.setEnabled(mButtonState != BUTTON_BUSY);
        // The background and text colour are set on every call because list rows are reused.
        if (mZhuanTi) {
            mButton.setBackgroundResource(R.drawable.list_btn_zhuanti_bg);
            mButton.setTextColor(Color.WHITE);
        } else {
            mButton.setBackgroundResource(R.drawable.list_btn_download_bg);
            mButton.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        }

        if (mProgressBar != null) {
            // Progress is updated even when hidden. For example, 3 MB of 12 MB sets it to 25.
            mProgressBar.setMax(100);
            mProgressBar.setProgress(getPercent());
            mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
        if (mSpeedText != null) {
            mSpeedText.setText(progressText);
            mSpeedText.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
    }

    private int getPercent() {
        // An unknown total of 0 or less shows 0% instead of dividing by zero.
        if (mTotalBytes <= 0) {
            return 0;
        }
        return (int) (mCurrentBytes * 100 / mTotalBytes);
    }

    private void updateObserver() {
        // The observer watches CONTENT_URI including descendants, so any change to a download row
        // triggers onChange.
        boolean need = mAttached && mDownloadId > 0
                && (DownloadManager.isDownloadRunning(mDownloadStatus)
                || DownloadManager.isDownloadQueue(mDownloadStatus)
                || DownloadManager.isDownloadPause(mDownloadStatus));
        if (need && !mObserving) {
            mContext.getContentResolver().registerContentObserver(DownloadManager.CONTENT_URI, true, mObserver);
            mObserving = true;
        } else if (!need && mObserving) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
    }

    private void notifyAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (mApp == null) {
            return;
        }
        // Download, update and retry return without notifying the adapter, because the download
        // callback does that. Pause, resume, install and open notify immediately. Busy does
        // nothing.
        switch (mButtonState) {
            case BUTTON_DOWNLOAD:
            case BUTTON_UPDATE:
            case BUTTON_RETRY:
                startDownload();
                return;
            case BUTTON_PAUSE:
                mDownloadManager.pause(mDownloadId);
                break;
            case BUTTON_RESUME:
                mDownloadManager.resume(mDownloadId);
                break;
            case BUTTON_INSTALL:
                // mLocalFile is non-null here: every path to BUTTON_INSTALL requires downloaded,
                // and downloaded checks mLocalFile.
                GlobalUtil.startAppInstall(mContext, new File(mLocalFile));
                break;
            case BUTTON_OPEN:
                openApp();
                break;
            default:
                return;
        }
        notifyAdapter();
    }

    private void startDownload() {
        // 已安装旧版本时才用增量包
        Helper.downloadApp(mContext, mApp, mInstalledVersionCode > 0 && mInstalledVersionCode < mApp.mVersionCode,
                new Helper.OnDownloadFileListener() {
                    @Override
                    public void onDownload(final long downloadId, int errorCode) {
                        // Posting to the main-looper handler makes the toast and adapter refresh
                        // run on the main thread, whichever thread calls onDownload.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A negative id means the download could not start. The adapter is
                                // refreshed either way.
                                if (downloadId < 0) {
                                    GlobalUtil.shortToast(mContext, R.string.list_toast_download_failed);
                                }
                                notifyAdapter();
                            }
                        });
                    }
                });
    }

    private void openApp() {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mApp.mPackageName);
        // If the package has no launch intent, the click does nothing.
        if (intent == null) {
            return;
        }
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }
}
