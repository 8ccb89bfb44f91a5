/*
 * Checks how installed versions, the ignore list and server versions are split into the update and
 * ignore lists, along with the count broadcast and the update notification. installOldVersions
 * registers four packages and two ignore entries before each test. It also registers a local
 * receiver that appends each EXTRA_NUM value to mCounts, so startMain(n) waits until exactly n
 * count broadcasts have arrived. MainActivity and LatestAppService must report the same count.
 */
package com.cydedex.android.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.liqu.market.model.App;
import android.liqu.market.model.IgnoreUpdate;
import android.liqucn.util.PreferenceManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.ServerTestBase;
import com.cydedex.android.Settings;
import com.cydedex.android.database.DatabaseHelper;
import com.cydedex.android.service.LatestAppService;
import com.cydedex.android.ui.activity.MainActivity;
import com.cydedex.android.ui.util.Helper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateCheckTest extends ServerTestBase {

    private Application mApp;
    /**
     * Written by the broadcast receiver and read by the polls. A missing extra is recorded as -1.
     */
    private final List<Integer> mCounts = new ArrayList<Integer>();

    /** 旧版本: 清理大师在新版本 31 上被忽略, 天气在旧版本 7 上被忽略, 相机没忽略, 卫士已是最新 */
    @Before
    public void installOldVersions() {
        mApp = RuntimeEnvironment.getApplication();
        String[] pkgs = {"cleaner", "weather", "camera", "guard"};
        // Version codes in the same order as pkgs, e.g. camera is installed at 100 and guard at
        // 12.
        int[] codes = {30, 7, 100, 12};
        for (int i = 0; i < pkgs.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.sample." + pkgs[i];
            info.versionCode = codes[i];
            shadowOf(mApp.getPackageManager()).installPackage(info);
        }
        // cleaner, installed at 30, is ignored for version 31. weather is ignored at its installed
        // version 7.
        ignore("com.sample.cleaner", 31);
        ignore("com.sample.weather", 7);
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                mCounts.add(intent.getIntExtra(Helper.EXTRA_NUM, -1));
            }
        }, new IntentFilter(Helper.ACTION_UPDATE_NUM_CHANGE));
    }

    private void ignore(String pkg, int versionCode) {
        IgnoreUpdate ignore = new IgnoreUpdate();
        ignore.mPackageName = pkg;
        ignore.mVersionCode = versionCode;
        new DatabaseHelper(mApp).addToIgnore(ignore);
    }

    private MainActivity startMain(final int broadcasts) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mCounts.size() == broadcasts;
            }
        });
        return main;
    }

    @Test
    public void mainActivityCountsSplitsAndNotifiesOnceADay() throws Exception {
        MainActivity main = startMain(1);
        // The broadcast count is 2, while updateList holds only the camera and ignoreList holds
        // two entries. The notification below also names two apps.
        assertEquals(Integer.valueOf(2), mCounts.get(0));
        assertEquals(1, Helper.updateList.size());
        assertEquals("com.sample.camera", ((App) Helper.updateList.get(0)).mPackageName);
        assertEquals(2, Helper.ignoreList.size());
        assertEquals(View.VISIBLE, main.homeport.getVisibility());

        // 通知在 30 秒后由 Timer 发出
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed 30-second sleep covers the Timer's delay before polling begins.
        Thread.sleep(30000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Notification n = shadowOf(nm).getNotification(Helper.NOTIFICATION_ID_UPDATE);
                return n != null && shadowOf(n).getContentText().toString().contains("美颜相机");
            }
        });
        Notification n = shadowOf(nm).getNotification(Helper.NOTIFICATION_ID_UPDATE);
        assertEquals("2个应用可以更新", shadowOf(n).getContentTitle().toString());
        String text = shadowOf(n).getContentText().toString();
        assertTrue(text, text.contains("晴空天气") && text.endsWith("更新了"));

        // 同一天再检查: 计数照发, 不再安排通知
        assertNull(ReflectionHelpers.getField(startMain(2), "timer"));
        assertEquals(Integer.valueOf(2), mCounts.get(1));
    }

    @Test
    public void serviceCountsTheSameAndNoNotificationWhenSettingOff() throws Exception {
        // With the update notification off, no timer is created and client_notify_time is never
        // written, so the default -1 comes back.
        Settings.getInstance(mApp).setNotificationVersionUpdate(false);
        MainActivity main = startMain(1);
        assertNull(ReflectionHelpers.getField(main, "timer"));
        assertEquals(-1, PreferenceManager.getInstance(mApp).getSharedLong("client_notify_time", -1));

        // MainActivity also started LatestAppService. The test runs the service by hand with that
        // Intent, and the service's broadcast must repeat the first count.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(LatestAppService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LatestAppService.class, started).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mCounts.size() == 2;
            }
        });
        assertEquals(mCounts.get(0), mCounts.get(1));
    }
}
