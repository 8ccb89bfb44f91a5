/*
 * Keeps download records in the private table, runs each download on a three-thread pool, and
 * hands finished files to an unzip screen or the installer. The public calls downloadFile, pause,
 * resume and remove change a row's status under the manager's monitor, then queue or cancel a
 * DownloadTask. The task moves a row from PENDING to RUNNING, and from RUNNING to FAILED or
 * SUCCESSFUL, only through conditional updates, so a pause or removal made meanwhile wins. Each
 * change posts a coalesced notification on CONTENT_URI, which query cursors watch, and linked
 * PackageInfos records follow the download's state.
 */
package com.cydedex.android.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.liqucn.util.LQLog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.Settings;
import com.cydedex.android.cache.CacheConstants;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.ui.activity.DataPackageUnzipActivity;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.util.GlobalUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.sigpipe.jbsdiff.Patch;

/**
 * 应用内下载管理：下载记录保存在私有数据库中，下载在后台线程进行，完成后交给安装程序
 */
public class DownloadManager {

    /**
     * Status values are distinct bits, so several can be tested at once with a bitwise AND, as
     * ACTIVE and Query's status filter do.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;
    public static final int STATUS_WAITING = 32;

    /**
     * Type picks the file extension in downloadFile and what happens after success: data packages
     * go to the unzip screen, patches are applied to the installed APK, and anything else goes to
     * the installer.
     */
    public static final int TYPE_APK = 0;
    public static final int TYPE_DATA_PACKAGE = 1;
    public static final int TYPE_PATCH = 2;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
    public static final String COLUMN_CURRENT_BYTES = "current_bytes";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_LOCAL_FILE = "local_file";
    public static final String COLUMN_ICON_URL = "icon_url";
    public static final String COLUMN_VERSION_NAME = "version_name";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_VISIBLE = "visible_in_downloads_ui";

    /**
     * 下载表变化时通知此 Uri
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.cydedex.android.downloads/my_downloads");

    private static final String TABLE = DownloadDatabase.TABLE;
    private static final String WHERE_ID = COLUMN_ID + " = ?";
    private static final String WHERE_ID_STATUS = COLUMN_ID + " = ? AND " + COLUMN_STATUS + " = ?";
    /**
     * Matches when the row's status shares any bit with the given mask; for example, mask 16|4
     * matches a paused or a failed row.
     */
    private static final String WHERE_ID_STATUS_FLAGS = COLUMN_ID + " = ? AND (" + COLUMN_STATUS + " & ?) != 0";
    /**
     * Pending, running or waiting, 1|2|32 = 35: downloadFile returns such a row unchanged, and
     * only such a row can be paused.
     */
    private static final int ACTIVE = STATUS_PENDING | STATUS_RUNNING | STATUS_WAITING;
    /**
     * Minimum milliseconds between progress writes while bytes stream in.
     */
    private static final long PROGRESS_INTERVAL = 500;

    private static DownloadManager sInstance;

    private final Context mContext;
    private final DownloadDatabase mDatabase;
    /**
     * Three fixed threads with an unbounded queue, so at most three downloads transfer at once and
     * the rest wait in the queue as PENDING.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Current task per download id, so pause and remove can flag it; guarded by synchronizing on
     * this map.
     */
    private final Map<Long, DownloadTask> mTasks = new HashMap<Long, DownloadTask>();
    /**
     * One monitor per id, also guarded by mTasks, so a task queued again for the same id runs only
     * after the earlier one for that id has returned.
     */
    private final Map<Long, Object> mLocks = new HashMap<Long, Object>();
    /**
     * True while a notification is posted but not yet delivered.
     */
    private final AtomicBoolean mNotifyPending = new AtomicBoolean();

    public static synchronized DownloadManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new instance replaces the cached one when called with a different application context.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new DownloadManager(appContext);
        }
        return sInstance;
    }

    private DownloadManager(Context context) {
        mContext = context;
        mDatabase = new DownloadDatabase(context);
        // Lets idle pool threads end after 30 seconds even though they are core threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public static boolean isDownloadRunning(int status) {
        return status == STATUS_RUNNING;
    }

    public static boolean isDownloadQueue(int status) {
        return status == STATUS_PENDING || status == STATUS_WAITING;
    }

    public static boolean isDownloadPause(int status) {
        return status == STATUS_PAUSED;
    }

    /**
     * Filters for query; unset filters are left out of the WHERE clause, so an empty Query returns
     * every row.
     */
    public static class Query {
        private long[] mIds;
        private int mStatusFlags;
        private boolean mOnlyVisible;

        public Query setFilterById(long... ids) {
            mIds = ids;
            return this;
        }

        /**
         * A mask of STATUS_ bits; 0 turns the status filter off.
         */
        public Query setFilterByStatus(int flags) {
            mStatusFlags = flags;
            return this;
        }

        public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
            mOnlyVisible = value;
            return this;
        }
    }

    /**
     * 查询下载记录；返回的 Cursor 在下载表变化时收到通知，可 requery
     */
    public Cursor query(Query query, String[] projection) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // One placeholder per id; for example, ids 3 and 7 give "_id IN (?,?)" with arguments "3"
        // and "7".
        if (query.mIds != null && query.mIds.length > 0) {
            selection.append(COLUMN_ID).append(" IN (");
            for (int i = 0; i < query.mIds.length; i++) {
                selection.append(i == 0 ? "?" : ",?");
                args.add(String.valueOf(query.mIds[i]));
            }
            selection.append(")");
        }
        if (query.mStatusFlags != 0) {
            if (selection.length() > 0) selection.append(" AND ");
            selection.append("(").append(COLUMN_STATUS).append(" & ?) != 0");
            args.add(String.valueOf(query.mStatusFlags));
        }
        if (query.mOnlyVisible) {
            if (selection.length() > 0) selection.append(" AND ");
            selection.append(COLUMN_VISIBLE).append(" != 0");
        }
        // Newest rows come first, and the caller owns the returned cursor and must close it.
        Cursor c = mDatabase.getReadableDatabase().query(TABLE, projection,
                selection.length() > 0 ? selection.toString() : null, args.toArray(new String[args.size()]),
                null, null, COLUMN_ID + " DESC");
        c.setNotificationUri(mContext.getContentResolver(), CONTENT_URI);
        return c;
    }

    /**
     * 下载的状态，没有该下载时为 0
     */
    public int getStatus(long id) {
        Row row = getRow(id);
        return row == null ? 0 : row.mStatus;
    }

    /**
     * 开始下载；同一个包名沿用已有的记录。返回下载 id，失败时返回 -1
     */
    public synchronized long downloadFile(int type, String url, String name, String packageName, String iconUrl,
                                          String versionName) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        File dir = new File(CacheConstants.DEFAULT_DL_SUBDIR);
        // A missing folder is created; if that fails, the method returns -1 before any row is
        // written.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LQLog.logE("Can not create download folder " + dir);
            return -1;
        }

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // Only the newest row for the package is considered; without a package name, every call
        // makes a new row.
        Row old = TextUtils.isEmpty(packageName) ? null : getRowByPackage(packageName);
        // A download of this package that is already in progress is returned as is, even if the
        // url or type differ, and nothing new is queued.
        if (old != null && (old.mStatus & ACTIVE) != 0) {
            return old.mId;
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_URI, url);
        values.put(COLUMN_TITLE, name);
        values.put(COLUMN_PACKAGE_NAME, packageName);
        values.put(COLUMN_ICON_URL, iconUrl);
        values.put(COLUMN_VERSION_NAME, versionName);
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_STATUS, STATUS_PENDING);
        // A reused row keeps its id; otherwise the row is inserted now so its id can name the
        // file, and a failed insert gives -1.
        long id = old != null ? old.mId : db.insert(TABLE, null, values);
        if (id < 0) {
            return -1;
        }
        // For example, package a.b with version 1.0 and TYPE_APK gives a.b_1.0.apk, and no package
        // with id 5 gives download_5.apk; characters other than letters, digits, dot, underscore
        // and hyphen become underscores.
        String base = TextUtils.isEmpty(packageName) ? "download_" + id
                : packageName + (TextUtils.isEmpty(versionName) ? "" : "_" + versionName);
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        String ext = type == TYPE_PATCH ? ".patch" : type == TYPE_DATA_PACKAGE ? ".zip" : ".apk";
        String localFile = new File(dir, base + ext).getAbsolutePath();
        // 沿用的记录：地址或文件变了，或上次已完成，就从头下载
        if (old != null && (!url.equals(old.mUri) || !localFile.equals(old.mLocalFile)
                || old.mStatus == STATUS_SUCCESSFUL)) {
            deleteFiles(old.mLocalFile);
            values.put(COLUMN_CURRENT_BYTES, 0);
            values.put(COLUMN_TOTAL_BYTES, -1);
        }
        values.put(COLUMN_LOCAL_FILE, localFile);
        // Also writes status PENDING and the new url, title and type over a reused row.
        db.update(TABLE, values, WHERE_ID, new String[]{String.valueOf(id)});

        // The linked app record is created if absent and set to waiting to install, or waiting to
        // update when the package is already installed.
        if (!TextUtils.isEmpty(packageName)) {
            PackageInfos pi = PackageInfos.getPackageInfo(mContext.getContentResolver(), packageName);
            if (pi == null) {
                pi = PackageInfos.createNew(mContext.getContentResolver(), packageName, name);
            }
            if (pi != null) {
                pi.setAppName(name);
                pi.setDownloadId(id);
                pi.setDownloadUri(url);
                pi.setVersionName(versionName);
                pi.setState(PackageInfos.isInstalled(mContext, packageName)
                        ? PackageState.UPDATE_WAIT : PackageState.INSTALL_WAIT);
                pi.commitChange(mContext.getContentResolver());
            }
        }
        notifyChange();
        enqueue(id);
        return id;
    }

    public synchronized void pause(long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, STATUS_PAUSED);
        // The task is flagged whether or not the row was active; a running transfer sees the flag
        // between reads, saves its bytes and stops, leaving the .temp file for resume.
        int count = mDatabase.getWritableDatabase().update(TABLE, values, WHERE_ID_STATUS_FLAGS,
                new String[]{String.valueOf(id), String.valueOf(ACTIVE)});
        cancelTask(id);
        if (count > 0) {
            Row row = getRow(id);
            setPackageState(row, PackageState.INSTALL_DOWNLOADING_PAUSED, PackageState.UPDATE_DOWNLOADING_PAUSED);
            notifyChange();
        }
    }

    /**
     * 继续暂停或失败的下载
     */
    public synchronized void resume(long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, STATUS_PENDING);
        // Only paused or failed rows go back to PENDING, so resuming a running or finished
        // download does nothing.
        int count = mDatabase.getWritableDatabase().update(TABLE, values, WHERE_ID_STATUS_FLAGS,
                new String[]{String.valueOf(id), String.valueOf(STATUS_PAUSED | STATUS_FAILED)});
        if (count > 0) {
            Row row = getRow(id);
            setPackageState(row, PackageState.INSTALL_WAIT, PackageState.UPDATE_WAIT);
            notifyChange();
            // The new task takes the id's lock, so it starts only after any earlier task for this
            // id has returned.
            enqueue(id);
        }
    }

    /**
     * 删除下载记录及其文件，关联的应用状态随之重置
     */
    public synchronized void remove(long... ids) {
        for (long id : ids) {
            // The task is flagged before the row is deleted; its later conditional updates then
            // match no row.
            cancelTask(id);
            Row row = getRow(id);
            if (row == null) {
                continue;
            }
            mDatabase.getWritableDatabase().delete(TABLE, WHERE_ID, new String[]{String.valueOf(id)});
            deleteFiles(row.mLocalFile);
            if (!TextUtils.isEmpty(row.mPackageName)) {
                PackageInfos pi = PackageInfos.getPackageInfo(mContext.getContentResolver(), row.mPackageName);
                // The app record is reset only if it still points at this download, not at a newer
                // one.
                if (pi != null && pi.getDownloadId() == id) {
                    pi.resetState(mContext);
                }
            }
        }
        notifyChange();
    }

    /**
     * 在主线程通知观察者，连续的变化合并为一次
     */
    private void notifyChange() {
        // Only the first change while a post is pending schedules one, and later changes are
        // covered by it; the flag is cleared before notifying, so a change during delivery
        // schedules a new post.
        if (mNotifyPending.compareAndSet(false, true)) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mNotifyPending.set(false);
                    mContext.getContentResolver().notifyChange(CONTENT_URI, null);
                }
            });
        }
    }

    private void enqueue(long id) {
        DownloadTask task = new DownloadTask(id);
        synchronized (mTasks) {
            // Replaces any earlier task stored for this id in the map.
            mTasks.put(id, task);
        }
        mExecutor.execute(task);
    }

    private void cancelTask(long id) {
        synchronized (mTasks) {
            DownloadTask task = mTasks.remove(id);
            if (task != null) {
                task.mCancelled = true;
            }
        }
    }

    /**
     * Returns the same object for an id on every call, creating it on first use.
     */
    private Object lockFor(long id) {
        synchronized (mTasks) {
            Object lock = mLocks.get(id);
            if (lock == null) {
                lock = new Object();
                mLocks.put(id, lock);
            }
            return lock;
        }
    }

    /**
     * Removes both the finished file and the partial .temp file beside it; a null path does
     * nothing.
     */
    private void deleteFiles(String localFile) {
        if (localFile != null) {
            new File(localFile).delete();
            new File(localFile + ".temp").delete();
        }
    }

    private Row getRow(long id) {
        return readRow(mDatabase.getReadableDatabase().query(TABLE, null, WHERE_ID,
                new String[]{String.valueOf(id)}, null, null, null));
    }

    /**
     * Newest row for the package, by descending id.
     */
    private Row getRowByPackage(String packageName) {
        return readRow(mDatabase.getReadableDatabase().query(TABLE, null, COLUMN_PACKAGE_NAME + " = ?",
                new String[]{packageName}, null, null, COLUMN_ID + " DESC"));
    }

    /**
     * Reads the first row only and closes the cursor in every case; an empty result gives null.
     */
    private Row readRow(Cursor c) {
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Row row = new Row();
            row.mId = c.getLong(c.getColumnIndexOrThrow(COLUMN_ID));
            row.mStatus = c.getInt(c.getColumnIndexOrThrow(COLUMN_STATUS));
            row.mType = c.getInt(c.getColumnIndexOrThrow(COLUMN_TYPE));
            row.mUri = c.getString(c.getColumnIndexOrThrow(COLUMN_URI));
            row.mPackageName = c.getString(c.getColumnIndexOrThrow(COLUMN_PACKAGE_NAME));
            row.mLocalFile = c.getString(c.getColumnIndexOrThrow(COLUMN_LOCAL_FILE));
            return row;
        } finally {
            c.close();
        }
    }

    /**
     * 设置关联应用的状态：已安装的应用用更新状态，否则用安装状态
     */
    private void setPackageState(Row row, PackageState installState, PackageState updateState) {
        if (row == null || TextUtils.isEmpty(row.mPackageName)) {
            return;
        }
        PackageInfos pi = PackageInfos.getPackageInfo(mContext.getContentResolver(), row.mPackageName);
        // Skips the change when the app record belongs to another download.
        if (pi == null || pi.getDownloadId() != row.mId) {
            return;
        }
        pi.setState(PackageInfos.isInstalled(mContext, row.mPackageName) ? updateState : installState);
        pi.commitChange(mContext.getContentResolver());
    }

    /**
     * 只在下载仍处于 fromStatus 时更新，避免覆盖期间的暂停或删除
     */
    private boolean updateIf(long id, int fromStatus, ContentValues values) {
        int count = mDatabase.getWritableDatabase().update(TABLE, values, WHERE_ID_STATUS,
                new String[]{String.valueOf(id), String.valueOf(fromStatus)});
        // Notifies even when no row matched.
        notifyChange();
        return count > 0;
    }

    private void saveProgress(long id, long current, long total) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CURRENT_BYTES, current);
        // A total of 0 leaves total_bytes as it is; transfer passes 0 for saves made mid-stream,
        // and -1 or a byte count when it first learns the size.
        if (total != 0) {
            values.put(COLUMN_TOTAL_BYTES, total);
        }
        mDatabase.getWritableDatabase().update(TABLE, values, WHERE_ID, new String[]{String.valueOf(id)});
        notifyChange();
    }

    private void sendLocalBroadcast(String action, String packageName) {
        Intent intent = new Intent(action);
        intent.putExtra(Helper.EXTRA_PACKAGE_NAME, packageName);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private static byte[] readFile(File file) throws IOException {
        // Reads the whole file into one array, which readFully fills completely or fails with an
        // exception.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * 把补丁打到已安装的 APK 上，得到新 APK
     */
    private File applyPatch(String packageName, File patchFile) {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(packageName, 0);
            String path = patchFile.getAbsolutePath();
            // Swaps the .patch ending for .apk; for example, /dl/a.b_2.0.patch becomes
            // /dl/a.b_2.0.apk, the name an APK download of that version would use.
            File apk = new File(path.substring(0, path.length() - ".patch".length()) + ".apk");
            OutputStream out = new FileOutputStream(apk);
            try {
                // The old bytes are the installed APK at sourceDir and the patch is the downloaded
                // file; jbsdiff writes the rebuilt APK to out.
                Patch.patch(readFile(new File(info.sourceDir)), readFile(patchFile), out);
            } finally {
                out.close();
            }
            patchFile.delete();
            return apk;
        } catch (Exception e) {
            LQLog.logE("apply patch failed: " + packageName, e);
            return null;
        }
    }

    /**
     * The columns a task needs, read once before the transfer.
     */
    private static class Row {
        long mId;
        int mStatus;
        int mType;
        String mUri;
        String mPackageName;
        String mLocalFile;
    }

    private class DownloadTask implements Runnable {
        final long mId;
        /**
         * Set from other threads by cancelTask and read between buffer reads.
         */
        volatile boolean mCancelled;

        DownloadTask(long id) {
            mId = id;
        }

        @Override
        public void run() {
            // Work is serialized per id, so two tasks for the same download never write the same
            // .temp file at once.
            synchronized (lockFor(mId)) {
                if (mCancelled) {
                    return;
                }
                final Row row = getRow(mId);
                if (row == null) {
                    return;
                }
                ContentValues values = new ContentValues();
                values.put(COLUMN_STATUS, STATUS_RUNNING);
                // Claims the row only if it is still PENDING; a pause or removal since enqueue, or
                // another task that already claimed it, makes this task quit.
                if (!updateIf(mId, STATUS_PENDING, values)) {
                    return;
                }
                setPackageState(row, PackageState.INSTALL_DOWNLOADING, PackageState.UPDATE_DOWNLOADING);

                File file = new File(row.mLocalFile);
                // Downloads into name.temp, which transfer renames to the final file only on
                // success.
                int result = transfer(row, new File(row.mLocalFile + ".temp"));
                // A result of 0 means the download was paused or removed mid-transfer; that call
                // already changed the row, so nothing more is written.
                if (result == 0) {
                    return;
                }
                // A patch download is replaced by the rebuilt APK, and a failed patch counts as a
                // failed download.
                if (result == STATUS_SUCCESSFUL && row.mType == TYPE_PATCH) {
                    file = applyPatch(row.mPackageName, file);
                    if (file == null) {
                        result = STATUS_FAILED;
                    }
                }
                if (result == STATUS_FAILED) {
                    values = new ContentValues();
                    values.put(COLUMN_STATUS, STATUS_FAILED);
                    // The status and app state change only if the row is still RUNNING, so a pause
                    // made meanwhile is not overwritten by FAILED.
                    if (updateIf(mId, STATUS_RUNNING, values)) {
                        setPackageState(row, PackageState.DOWNLOAD_FAILED, PackageState.DOWNLOAD_FAILED);
                        sendLocalBroadcast(Helper.ACTION_DOWNLOAD_FINISH, row.mPackageName);
                    }
                    return;
                }

                values = new ContentValues();
                values.put(COLUMN_STATUS, STATUS_SUCCESSFUL);
                // For patches, the stored file becomes the rebuilt .apk.
                values.put(COLUMN_LOCAL_FILE, file.getAbsolutePath());
                if (!updateIf(mId, STATUS_RUNNING, values)) {
                    return;
                }
                final File done = file;
                // Data packages open the unzip screen on the main thread instead of going to the
                // installer.
                if (row.mType == TYPE_DATA_PACKAGE) {
                    setPackageState(row, PackageState.INSTALL_DOWNLOADED, PackageState.UPDATE_DOWNLOADED);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(mContext, DataPackageUnzipActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(DataPackageUnzipActivity.EXTRA_PATH, done.getAbsolutePath());
                            intent.putExtra(DataPackageUnzipActivity.EXTRA_PACKAGE_NAME, row.mPackageName);
                            mContext.startActivity(intent);
                            sendLocalBroadcast(Helper.ACTION_DOWNLOAD_FINISH, row.mPackageName);
                        }
                    });
                    return;
                }

                setPackageState(row, PackageState.INSTALLING, PackageState.UPDATING);
                sendLocalBroadcast(Helper.ACTION_APK_INSTALLING, row.mPackageName);
                // With root auto-install on, pm install -r runs on this worker thread; if the
                // setting is off or the command fails, the system installer starts on the main
                // thread instead.
                final boolean rootInstalled = Settings.getInstance(mContext).isRootAutoInstallUninstall()
                        && GlobalUtil.runRootCommand("pm install -r \"" + done.getAbsolutePath() + "\"");
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!rootInstalled) {
                            GlobalUtil.startAppInstall(mContext, done);
                        }
                        sendLocalBroadcast(Helper.ACTION_DOWNLOAD_FINISH, row.mPackageName);
                    }
                });
            }
        }

        /**
         * 下载到临时文件，可断点续传。返回 STATUS_SUCCESSFUL、STATUS_FAILED，被暂停或删除时返回 0
         */
        private int transfer(Row row, File temp) {
            // The size of an existing .temp file is the offset the download resumes from.
            long current = temp.exists() ? temp.length() : 0;
            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                conn = open(row.mUri, current);
                int code = conn.getResponseCode();
                if (code == 416 && current > 0) {
                    // 服务器不接受续传的范围：从头下载
                    conn.disconnect();
                    temp.delete();
                    current = 0;
                    conn = open(row.mUri, 0);
                    code = conn.getResponseCode();
                }
                // A 200 response means the server sent the whole file despite any Range header, so
                // writing restarts at 0; a 206 continues after the existing bytes; any other code
                // fails.
                if (code == HttpURLConnection.HTTP_OK) {
                    current = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    LQLog.logE("download " + row.mUri + " failed, http " + code);
                    return STATUS_FAILED;
                }
                int length = conn.getContentLength();
                // For example, 4000 bytes already held plus a 6000-byte partial body give a total
                // of 10000; if the server gives no length, the total is -1.
                long total = length >= 0 ? current + length : -1;
                saveProgress(mId, current, total);

                in = conn.getInputStream();
                // Appends when resuming; otherwise the temp file is truncated.
                out = new FileOutputStream(temp, current > 0);
                byte[] buffer = new byte[8192];
                long last = System.currentTimeMillis();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancellation is checked once per read, before the buffer is written.
                    if (mCancelled) {
                        out.close();
                        saveProgress(mId, temp.length(), 0);
                        return 0;
                    }
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    // Progress is written at most every 500 ms rather than after each 8 KB buffer.
                    if (now - last >= PROGRESS_INTERVAL) {
                        last = now;
                        saveProgress(mId, current, 0);
                    }
                }
                out.close();
                // A stream that ends short of the announced length fails and keeps the partial
                // file for a later resume.
                if (total > 0 && current < total) {
                    saveProgress(mId, current, 0);
                    return STATUS_FAILED;
                }
                // The final write sets the total to the bytes received, which fills in sizes that
                // were unknown.
                saveProgress(mId, current, current);
                File file = new File(row.mLocalFile);
                // Any earlier file at the final path is removed so the rename can take its place.
                file.delete();
                if (!temp.renameTo(file)) {
                    return STATUS_FAILED;
                }
                return STATUS_SUCCESSFUL;
            } catch (IOException e) {
                LQLog.logE("download " + row.mUri + " failed", e);
                saveProgress(mId, temp.length(), 0);
                // An I/O error after a pause or removal returns 0 instead of marking the row
                // failed.
                return mCancelled ? 0 : STATUS_FAILED;
            } finally {
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (IOException ignored) {
                }
                if (conn != null) conn.disconnect();
            }
        }

        private HttpURLConnection open(String url, long from) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CacheConstants.CONNECT_TIMEOUT);
            conn.setReadTimeout(CacheConstants.READ_TIMEOUT);
            // For example, an offset of 4000 sends "Range: bytes=4000-"; an offset of 0 sends no
            // Range header.
            if (from > 0) {
                conn.setRequestProperty("Range", "bytes=" + from + "-");
            }
            return conn;
        }
    }
}
