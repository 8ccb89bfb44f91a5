/*
 * Robolectric tests of the update screen against the test server from ServerTestBase. Setup
 * installs two old packages into the shadow package manager, writing the server's version 30 APK
 * bytes to a file for CLEANER. It then runs MainActivity and polls until Helper.updateList and the
 * CLEANER patch are filled, and only after that builds UpdateActivity and its pager. Helpers read
 * the pager pages, their list rows and buttons, and the URIs queued in DownloadManager. The tests
 * drive update-all, leaving the screen mid-queue, ignoring and un-ignoring, and the auto-update
 * switch, then check what reached the download queue.
 */
package com.cydedex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.R;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.service.AutoUpdateService;
import com.cydedex.android.threadpool.ThreadPoolManager;
import com.cydedex.android.ui.activity.MainActivity;
import com.cydedex.android.ui.activity.SettingActivity;
import com.cydedex.android.ui.activity.UpdateActivity;
import com.cydedex.android.ui.fragment.NewManageUpdateListFragment;
import com.cydedex.android.ui.util.Helper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

public class UpdateScreenTest extends ServerTestBase {

    /**
     * Package names used both for the shadow installs and in the expected download URIs.
     */
    static final String CLEANER = "com.sample.cleaner";
    static final String WEATHER = "com.sample.weather";

    private Application mApp;
    private ViewPager mPager;
    private ActivityController<UpdateActivity> mUpdate;

    /** 两个旧版本的应用 (清理大师的 APK 文件在, 有增量包), 由 MainActivity 的检查填好更新列表 */
    @Before
    public void checkUpdates() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        File apk = new File(mApp.getFilesDir(), "cleaner.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(sServer.getApkBytes(CLEANER, 30));
        out.close();
        install(CLEANER, 30, apk.getPath());
        install(WEATHER, 7, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // UpdateActivity is built only after this poll passes, so its pages are created with both
        // updates and the patch already known.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Helper.updateList.size() == 2 && MarketApplication.getInstance().getPatch(CLEANER) != null;
            }
        });
        // The controller is kept so a test can later drive pause, stop and destroy itself.
        mUpdate = Robolectric.buildActivity(UpdateActivity.class).setup();
        mPager = mUpdate.get().findViewById(R.id.update_view_pager);
    }

    /**
     * Registers a fake installed package with the shadow package manager; a null sourceDir means
     * no APK file exists for it, as for WEATHER.
     */
    private void install(String pkg, int versionCode, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = "old";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = sourceDir;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /**
     * Index 0 is the available-updates page and 1 the ignored page, as the titles asserted below
     * show; the cast assumes both pages are that fragment type.
     */
    private NewManageUpdateListFragment page(int i) {
        return (NewManageUpdateListFragment) ((FragmentPagerAdapter) mPager.getAdapter()).getItem(i);
    }

    /**
     * populateItems makes the ListView create its children; only children holding a title view are
     * counted, so rows without one add nothing.
     */
    private int rows(int page) {
        ListView list = page(page).getListView();
        shadowOf(list).populateItems();
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            n += list.getChildAt(i).findViewById(R.id.title) != null ? 1 : 0;
        }
        return n;
    }

    private View button(int page, int id) {
        return page(page).getView().findViewById(id);
    }

    /**
     * An empty Query lists every queued download; the URIs come back in cursor order and the
     * cursor is closed before returning.
     */
    private List<String> downloads() {
        List<String> uris = new ArrayList<String>();
        Cursor c = DownloadManager.getInstance(mApp).query(new DownloadManager.Query(), null);
        while (c.moveToNext()) {
            uris.add(c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
        }
        c.close();
        return uris;
    }

    /**
     * Polls until exactly n downloads exist; n = 0 is used to wait for cancel-all to remove them.
     */
    private void waitForDownloads(final int n) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return downloads().size() == n;
            }
        });
    }

    @Test
    public void updateAllDownloadsBothThePatchWhereOneExists() throws Exception {
        assertEquals(2, rows(0));
        assertEquals("可更新 (2)", mPager.getAdapter().getPageTitle(0));

        Button all = (Button) button(0, R.id.manage_button);
        assertEquals("一键更新", all.getText().toString());
        all.performClick();
        // Update-all first asks for confirmation; the dialog's positive button starts the
        // downloads.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_positive).performClick();
        waitForDownloads(2);
        String uris = downloads().toString();
        // CLEANER has a patch, so it is fetched as a 30 to 31 patch, while WEATHER, with none,
        // downloads the full version 8 APK.
        assertTrue(uris, uris.contains("/patch/" + CLEANER + "_30_31.patch"));
        assertTrue(uris, uris.contains("/apk/" + WEATHER + "_8.apk"));
        // Once downloads are queued the same button turns into cancel-all.
        assertEquals(mApp.getString(R.string.update_button_cancle_all), all.getText().toString());
    }

    @Test
    public void updateAllGoesOnWhenTheScreenIsLeftBeforeThePoolRuns() throws Exception {
        // 线程池的三个线程先被占住, 一键更新的任务在离开页面之后才执行
        final CountDownLatch hold = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) {
            ThreadPoolManager.getInstance().execute(new FutureTask<Void>(new Runnable() {
                public void run() {
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                    }
                }
            }, null), null);
        }
        button(0, R.id.manage_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_positive).performClick();
        // The activity is destroyed while the blocked pool still holds the update-all task;
        // releasing the latch afterwards shows both downloads are queued anyway.
        mUpdate.pause().stop().destroy();
        hold.countDown();
        waitForDownloads(2);
    }

    @Test
    public void ignoreMovesRowsBetweenPagesAndCancelAllRemovesDownloads() throws Exception {
        // Ignoring a row on page 0 moves it to page 1; idling the main looper lets the posted list
        // and title updates run before counting.
        page(0).getListView().getChildAt(0).findViewById(R.id.ignore_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(0));
        assertEquals(1, rows(1));
        // Helper.updateNum follows the count of not-ignored updates: 2 becomes 1 here and returns
        // to 2 after the un-ignore below.
        assertEquals(1, Helper.updateNum);
        assertEquals("可更新 (1)", mPager.getAdapter().getPageTitle(0));
        assertEquals("已忽略 (1)", mPager.getAdapter().getPageTitle(1));

        // The same button on the ignored page moves the row back to the available page.
        page(1).getListView().getChildAt(0).findViewById(R.id.ignore_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(0));
        assertEquals(0, rows(1));
        assertEquals(2, Helper.updateNum);

        Button all = (Button) button(0, R.id.manage_button);
        all.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_positive).performClick();
        waitForDownloads(2);
        // The second click is cancel-all, with no dialog; it removes both downloads and restores
        // the button text.
        all.performClick();
        waitForDownloads(0);
        assertEquals("一键更新", all.getText().toString());
    }

    @Test
    public void autoUpdateSwitchStartsTheServiceWhichDownloadsTheUpdates() throws Exception {
        View setting = Robolectric.buildActivity(SettingActivity.class).setup().get()
                .findViewById(R.id.setting_auto_update_switch);
        // Drains services started earlier so the next recorded start is the one caused by the
        // switch.
        while (shadowOf(mApp).getNextStartedService() != null) {
        }
        setting.performClick();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(AutoUpdateService.class.getName(), started.getComponent().getClassName());

        // The recorded intent is run by hand through a service controller, with flags 0 and start
        // id 1, so its update downloads actually happen.
        Robolectric.buildService(AutoUpdateService.class, started).create().startCommand(0, 1);
        waitForDownloads(2);
        assertTrue(downloads().toString().contains(".patch"));
        // Turning the switch off stops the same service component that was started.
        setting.performClick();
        assertEquals(started.getComponent(), shadowOf(mApp).getNextStoppedService().getComponent());
    }
}
