/*
 * Static helpers for the market app. It queues downloads through DownloadManager off the main
 * thread, builds the installed-apps parameter for update checks, posts and cancels update and push
 * notifications, and schedules the push wake-up alarm. It also opens the detail and screenshot
 * screens with the extras they read. Process-wide update state (count, update and ignore lists,
 * ignore map by package name) sits in public static fields that other code reads and writes
 * directly, with no locking here. Pending intents share one immutability helper, and each
 * notification creates its channel right before posting.
 */
package com.cydedex.android.ui.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.Patch;
import android.liqu.market.model.Push;
import android.liqucn.util.NetworkUtil;
import android.liqucn.util.StringUtil;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.MarketConstants;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.receiver.PushReceiver;
import com.cydedex.android.threadpool.ThreadPoolManager;
import com.cydedex.android.ui.activity.AppDetailActivity;
import com.cydedex.android.ui.activity.ArticleDetailActivity;
import com.cydedex.android.ui.activity.MainActivity;
import com.cydedex.android.ui.activity.ScreenshotActivity;
import com.cydedex.android.ui.activity.UpdateActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

public final class Helper {

    /**
     * Action names for local and explicit broadcasts; the update-count action carries the count in
     * EXTRA_NUM.
     */
    public static final String ACTION_UPDATE_NUM_CHANGE = "liqu.intent.action.UPDATE_NUM_CHANGE";
    public static final String ACTION_DOWNLOAD_FINISH = "liqu.intent.action.DOWNLOAD_FINISH";
    public static final String ACTION_APK_INSTALLING = "liqu.intent.action.APK_INSTALLING";
    public static final String ACTION_APK_UNINSTALLING = "liqu.intent.action.APK_UNINSTALLING";
    public static final String ACTION_APK_PACKAGE_INSTALLED = "liqu.intent.action.APK_PACKAGE_INSTALLED";
    public static final String ACTION_APK_PACKAGE_UNINSTALLED = "liqu.intent.action.APK_PACKAGE_UNINSTALLED";
    public static final String ACTION_PUSH_WAKEUP = "liqu.intent.action.PUSH_WAKEUP";

    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";
    public static final String EXTRA_NUM = "num";

    /** Helper.downloadFile 的错误码 */
    public static final int ERROR_NONE = 0;
    /**
     * Reported together with download id -1 when no network is available.
     */
    public static final int ERROR_NETWORK = 1;

    /**
     * These fixed ids mean a new update or push notification replaces the previous one of the same
     * kind; they also serve as the PendingIntent request codes.
     */
    public static final int NOTIFICATION_ID_UPDATE = 1001;
    public static final int NOTIFICATION_ID_PUSH = 1002;

    private static final String CHANNEL_UPDATE = "update";
    private static final String CHANNEL_PUSH = "push";

    /** 推送轮询间隔: 4 小时 */
    private static final long PUSH_INTERVAL = 4 * 60 * 60 * 1000L;

    /**
     * Sent as extra_view_type by both startAppDetailActivity overloads.
     */
    private static final int VIEW_TYPE_APP = 1;

    /** 可更新的数量 */
    public static int updateNum;
    /** 可更新的应用 (未忽略) */
    public static List<IItem> updateList = new ArrayList<IItem>();
    /** 已忽略的应用 */
    public static List<IItem> ignoreList = new ArrayList<IItem>();
    /** 忽略表, 以包名为键 */
    public static Map<String, IgnoreUpdate> ignoreMap = new HashMap<String, IgnoreUpdate>();

    private Helper() {
    }

    public interface OnDownloadFileListener {
        /**
         * @param downloadId 下载 id, 小于 0 表示没有加入下载
         * @param errorCode  0 表示成功
         */
        void onDownload(long downloadId, int errorCode);
    }

    /**
     * 加入下载. 在主线程调用时转到线程池执行; listener 在执行下载的线程上回调.
     */
    public static void downloadFile(final Context context, final int type, final String url,
            final String packageName, final String name, final String iconUrl, final String versionName,
            final OnDownloadFileListener listener) {
        // Only the application context is captured, so a runnable that runs later on the pool does
        // not hold an activity.
        final Context appContext = context.getApplicationContext();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Without network nothing is queued, and the listener gets id -1 with
                // ERROR_NETWORK.
                if (!NetworkUtil.isNetworkAvailable(appContext)) {
                    if (listener != null) {
                        listener.onDownload(-1, ERROR_NETWORK);
                    }
                    return;
                }
                // DownloadManager 的参数顺序是 name 在前, packageName 在后
                long id = DownloadManager.getInstance(appContext).downloadFile(type, url, name, packageName,
                        iconUrl, versionName);
                // errorCode is ERROR_NONE once the network check passes, but the id comes straight
                // from DownloadManager, so listeners still check it against 0 as the interface
                // describes.
                if (listener != null) {
                    listener.onDownload(id, ERROR_NONE);
                }
            }
        };
        // On the main thread the work moves to the thread pool inside a FutureTask. On any other
        // thread it runs inline, and the listener is called before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadPoolManager.getInstance().execute(new FutureTask<Void>(runnable, null), null);
        } else {
            runnable.run();
        }
    }

    /**
     * 下载应用: withPatch 且有增量包时下载增量包 (类型 2), 否则下载完整 APK (类型 0)
     */
    public static void downloadApp(Context context, App app, boolean withPatch, OnDownloadFileListener listener) {
        // The patch lookup happens only when withPatch is set; for example, withPatch false leaves
        // patch null and the full APK is downloaded.
        Patch patch = withPatch ? MarketApplication.getInstance().getPatch(app.mPackageName) : null;
        if (patch != null) {
            // Only the URL comes from the patch; name, icon and version still come from the App.
            downloadFile(context, DownloadManager.TYPE_PATCH, patch.mDownUrl, app.mPackageName, app.mName,
                    app.mIconUrl, app.mVersionName, listener);
        } else {
            downloadFile(context, DownloadManager.TYPE_APK, app.mDownloadUrl, app.mPackageName, app.mName,
                    app.mIconUrl, app.mVersionName, listener);
        }
    }

    /**
     * op=app_update 的 apps_package 参数: 已安装的非系统应用 "包名|versionCode", 以 "," 连接
     */
    public static String getUpdateParams(Context context) {
        // Flags 0 request only basic package info, which is enough for the name and versionCode.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        StringBuilder builder = new StringBuilder();
        for (PackageInfo info : packages) {
            // Skips system apps whose applicationInfo is known, and the market app itself. For
            // example, two user apps give "com.a|12,com.b|3", and none gives an empty string.
            if (info.applicationInfo != null
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            if (MarketConstants.PACKAGE_NAME.equals(info.packageName)) {
                continue;
            }
            // A comma goes only before the second and later entries, so there is no trailing
            // separator.
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(info.packageName);
            builder.append("|");
            builder.append(info.versionCode);
        }
        return builder.toString();
    }

    /**
     * Only receivers registered on the given local manager get this broadcast.
     */
    public static void sendUpdateNumChangeBroadcast(LocalBroadcastManager manager, int num) {
        Intent intent = new Intent(ACTION_UPDATE_NUM_CHANGE);
        intent.putExtra(EXTRA_NUM, num);
        manager.sendBroadcast(intent);
    }

    /** "有应用可以更新" 通知, 点开进入更新页 */
    public static void postUpdateNotification(Context context, int count, String message) {
        Intent intent = new Intent(context, UpdateActivity.class);
        // NEW_TASK is added because the context may not be an activity, for example a receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT with the fixed request code replaces the extras of an earlier
        // pending intent for the same target.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID_UPDATE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        // Creating a channel that already exists does not fail on Android, so it is done before
        // every post.
        createChannel(context, CHANNEL_UPDATE, "应用更新");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_UPDATE)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(count + "个应用可以更新")
                .setContentText(message)
                .setTicker(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        getNotificationManager(context).notify(NOTIFICATION_ID_UPDATE, builder.build());
    }

    public static void cancelUpdateNotification(Context context) {
        getNotificationManager(context).cancel(NOTIFICATION_ID_UPDATE);
    }

    /** 推送消息通知; 带链接的打开文章页, 否则打开首页 */
    public static void postPushNotification(Context context, Push push) {
        // A null push posts nothing.
        if (push == null) {
            return;
        }
        Intent intent;
        // With a non-empty URL, a tap opens the article page with the id as a string, the URL and
        // the title; otherwise it opens the main screen.
        if (StringUtil.isNotEmpty(push.mUrl)) {
            intent = new Intent(context, ArticleDetailActivity.class);
            intent.putExtra("articleid", String.valueOf(push.mId));
            intent.putExtra("articleUrl", push.mUrl);
            intent.putExtra("articleTitle", push.mTitle);
        } else {
            intent = new Intent(context, MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both targets share one request code, so the newest push's intent replaces the older
        // one's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID_PUSH, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        createChannel(context, CHANNEL_PUSH, "消息推送");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_PUSH)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(push.mTitle)
                .setContentText(push.mText)
                .setTicker(push.mTitle)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        getNotificationManager(context).notify(NOTIFICATION_ID_PUSH, builder.build());
    }

    /** 几小时后向 PushReceiver 发 PUSH_WAKEUP (重复调用只保留最后一次) */
    public static void schedulePostAlarm(Context context) {
        // Builds the same Intent and request code that isPostAlarmPending looks up.
        PendingIntent operation = pushWakeup(context, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A one-shot wall-clock alarm that wakes the device 4 × 60 × 60 × 1000 = 14,400,000 ms
        // from now; repeating it takes another call.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PUSH_INTERVAL, operation);
    }

    /** 已有待发的 PUSH_WAKEUP 闹钟 */
    public static boolean isPostAlarmPending(Context context) {
        // FLAG_NO_CREATE returns null instead of creating an intent, so a non-null result means a
        // matching PendingIntent exists.
        return pushWakeup(context, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /** 发给 PushReceiver 的 PUSH_WAKEUP; 安排和查找用同一个 Intent 与请求码 */
    private static PendingIntent pushWakeup(Context context, int flags) {
        Intent intent = new Intent(ACTION_PUSH_WAKEUP);
        // The explicit component sends the broadcast only to PushReceiver; the action and
        // component together identify the PendingIntent.
        intent.setClass(context, PushReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, flags | immutableFlag());
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(long time) {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. It
        // uses the default time zone and locale; for example, 0 gives "1970-01-01" in a UTC zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    public static boolean renameFile(String from, String to) {
        // Returns the result of renameTo: false on failure, with no exception for a missing
        // source.
        return new File(from).renameTo(new File(to));
    }

    /** 打开应用详情, 先用列表里的数据显示 */
    public static void startAppDetailActivity(Context context, App app) {
        Intent intent = new Intent(context, AppDetailActivity.class);
        // Passes the whole list item along with the separate extras the detail page reads.
        intent.putExtra("extra_item", app);
        intent.putExtra("extra_id", app.mId);
        intent.putExtra("extra_package_name", app.mPackageName);
        // 详情页用这些覆盖接口返回的值, 列表中没有的就不传
        if (app.mVersionCode > 0) {
            // Version code and date are sent as strings and only when positive; for example, a
            // date of 0 leaves extra_data out.
            intent.putExtra("extra_version_code", String.valueOf(app.mVersionCode));
        }
        intent.putExtra("versionname", app.mVersionName);
        intent.putExtra("extra_url", app.mDownloadUrl);
        if (app.mDate > 0) {
            intent.putExtra("extra_data", String.valueOf(app.mDate));
        }
        intent.putExtra("extra_file", app.mSizeText);
        intent.putExtra("extra_title", app.mName);
        intent.putExtra("extra_view_type", VIEW_TYPE_APP);
        startActivity(context, intent);
    }

    /**
     * 从更新列表打开应用详情: 详情页用这里的版本, 下载地址, 日期与大小覆盖接口返回的值
     */
    public static void startAppDetailActivity(Context context, long id, String name, String versionCode,
            String versionName, String downloadUrl, String date, String sizeText) {
        // This overload sends no extra_item and no package name, and passes version, date and size
        // strings as given, even when null.
        Intent intent = new Intent(context, AppDetailActivity.class);
        intent.putExtra("extra_id", id);
        intent.putExtra("extra_title", name);
        intent.putExtra("extra_version_code", versionCode);
        intent.putExtra("versionname", versionName);
        intent.putExtra("extra_url", downloadUrl);
        intent.putExtra("extra_data", date);
        intent.putExtra("extra_file", sizeText);
        intent.putExtra("extra_view_type", VIEW_TYPE_APP);
        startActivity(context, intent);
    }

    public static void startScreenshotActivity(Context context, List<String> urls, int position,
            boolean isHorizontal) {
        Intent intent = new Intent(context, ScreenshotActivity.class);
        // Copied into an ArrayList because a plain List cannot be passed to putExtra as a
        // serializable value.
        intent.putExtra("extra_screenshot_list", new ArrayList<String>(urls));
        intent.putExtra("extra_position", position);
        intent.putExtra("extra_is_horizontal", isHorizontal);
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static int immutableFlag() {
        // FLAG_IMMUTABLE exists from API 23; below that the flag is 0 and the intent stays
        // mutable.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void createChannel(Context context, String id, String name) {
        // Channels exist only from API 26; older versions ignore the channel id passed to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager(context).createNotificationChannel(
                    new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
