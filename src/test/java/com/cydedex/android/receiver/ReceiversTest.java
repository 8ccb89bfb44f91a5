/*
 * Covers the entry points driven by alarms and broadcasts: the push alarm that fetches a message
 * and schedules the next alarm, the HIGHDOWNLOAD broadcast and the browser-download scan that open
 * AppDetailActivity, and an unusable server answer. Every check is made from outside the code
 * under test: counted lines in the server's request log, the shadow NotificationManager and
 * AlarmManager, and the queue of started activities. waitRequests and waitDetailOpened poll with
 * waitFor because this work happens on other threads.
 */
package com.cydedex.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.liqucn.util.PreferenceManager;
import android.os.Environment;

import com.cydedex.android.ServerTestBase;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.ui.activity.AppDetailActivity;
import com.cydedex.android.ui.activity.MainActivity;
import com.cydedex.android.ui.util.Helper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

public class ReceiversTest extends ServerTestBase {

    /**
     * Package used by both high-download paths. Its detail page is expected to open with id 2004.
     */
    private static final String RUNNER = "com.sample.runner";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Counts log lines that contain part, not exact matches, so "op=movement" also matches a
     * longer query. For example, two logged lines containing it give 2.
     */
    private int requests(String part) {
        int n = 0;
        for (String line : sServer.getRequestLog()) {
            if (line.contains(part)) {
                n++;
            }
        }
        return n;
    }

    private void waitRequests(final String part, final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count must equal n exactly. If more requests than n arrive, the condition
                // can no longer become true.
                return requests(part) == n;
            }
        });
    }

    /** 等到跑酷的详情页被打开, 返回它的 Intent */
    private Intent waitDetailOpened() throws Exception {
        // A one-element array lets the anonymous Callable hand the Intent back, since locals it
        // captures must be effectively final.
        final Intent[] opened = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each call removes one Intent from the queue. Unrelated activities are dropped
                // while searching, and the search stops at the first AppDetailActivity Intent.
                Intent next = shadowOf(mApp).getNextStartedActivity();
                if (next != null && AppDetailActivity.class.getName().equals(next.getComponent().getClassName())) {
                    opened[0] = next;
                }
                return opened[0] != null;
            }
        });
        // The detail page must be opened with id 2004 and the high-download flag set.
        assertEquals(2004L, opened[0].getLongExtra("extra_id", 0));
        assertTrue(opened[0].getBooleanExtra("extra_is_highdown", false));
        return opened[0];
    }

    @Test
    public void pushAlarmPostsTheNewestMessageOnceAndSetsTheNextAlarm() throws Exception {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // 启动时安排的第一次闹钟; 进程再次启动不推迟它
        long first = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // The 10 ms sleep moves the clock forward. If the second onCreate scheduled again from the
        // current time, the trigger time would change and the next assertion would fail.
        Thread.sleep(10);
        mApp.onCreate();
        assertEquals(first, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // 由 "系统" 触发
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing the alarm must cause exactly one movement request.
        waitRequests("op=movement", 1);
        final ShadowNotificationManager posted = shadowOf(nm);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posted.getNotification(Helper.NOTIFICATION_ID_PUSH) != null;
            }
        });
        Notification n = posted.getNotification(Helper.NOTIFICATION_ID_PUSH);
        assertEquals("清理小贴士", shadowOf(n).getContentTitle().toString());
        assertEquals("五个方法释放存储空间", shadowOf(n).getContentText().toString());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The next alarm must be more than an hour away and aimed at PushReceiver, so the chain of
        // alarms continues.
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis() + 3600000L);
        assertEquals(PushReceiver.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

        // Cancelling the first notification makes it visible whether the second firing posts
        // anything. The movement_id=2 request goes out, no notification appears, and exactly one
        // alarm is still scheduled.
        nm.cancel(Helper.NOTIFICATION_ID_PUSH);
        alarms.fireAlarm(next);
        waitRequests("movement_id=2", 1);
        assertNull(posted.getNotification(Helper.NOTIFICATION_ID_PUSH));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void highDownloadOpensTheDetailWhichStartsTheDownload() throws Exception {
        mApp.sendBroadcast(new Intent("liqu.intent.action.HIGHDOWNLOAD").putExtra("url", "high://download/" + RUNNER));
        Intent detail = waitDetailOpened();
        // Setting up the detail activity must start the download. Each poll checks whether the
        // first row of an unfiltered DownloadManager query has the runner's APK URI.
        Robolectric.buildActivity(AppDetailActivity.class, detail).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = DownloadManager.getInstance(mApp).query(new DownloadManager.Query(), null);
                boolean found = c.moveToNext()
                        && c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)).contains("/apk/" + RUNNER);
                // Each poll opens a new cursor, so it is closed on every pass.
                c.close();
                return found;
            }
        });
    }

    @Test
    public void h01ChannelScansBrowserDownloadsOnce() throws Exception {
        // Sets the app's own HIGHDOWNLOAD meta-data to h01 in the shadow package info, which is
        // the channel this test is named for.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .applicationInfo.metaData.putString("HIGHDOWNLOAD", "h01");
        File dir = new File(Environment.getExternalStorageDirectory(), "UCDownloads");
        dir.mkdirs();
        // The file name carries RUNNER after the highdown_ prefix. The detail page that opens next
        // must be for that package.
        assertTrue(new File(dir, "highdown_" + RUNNER + "_1234_liqu.apk").createNewFile());

        Robolectric.buildActivity(MainActivity.class).setup();
        waitDetailOpened();
        // The first start sends exactly one config request.
        assertEquals(1, requests("op=get_extrac_config"));

        // A second MainActivity must not start the scan again, so its private mHighDownloadThread
        // stays null.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(ReflectionHelpers.getField(again, "mHighDownloadThread"));
    }

    @Test
    public void unreadableHighDownloadAnswerOpensNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The private cache listener is taken by reflection and called directly with 6, null and
        // the body "[]". It must open no activity and must leave the highdown_finish preference
        // false.
        OnCacheListener listener = ReflectionHelpers.getField(main, "mOnCacheListener");
        listener.onCacheSuccess(6, null, "[]");
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertFalse(PreferenceManager.getInstance(mApp).getSharedBoolean("highdown_finish", false));
    }
}
