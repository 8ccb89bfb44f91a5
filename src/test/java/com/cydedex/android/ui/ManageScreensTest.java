/*
 * Exercises the uninstall list, the download-folder alert and the APK manager screen against
 * packages faked in Robolectric's package manager and files written to storage. install registers
 * a PackageInfo with a label and a first-install time. openUninstallList seeds three apps and
 * waits for the title count. rows renders the ListView as a compact name:button string so whole
 * lists can be compared at once. The download-folder tests build a sparse 600 MB file to cross the
 * alert threshold. One tears MainActivity down before the background measurement runs. The other
 * follows the alert into the APK manager to install one package and delete another.
 */
package com.cydedex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.android.R;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.cache.CacheConstants;
import com.cydedex.android.ui.activity.MainActivity;
import com.cydedex.android.ui.activity.ManageApkActivity;
import com.cydedex.android.ui.activity.ManageAppUninstallActivity;
import com.cydedex.android.ui.dialog.ApkAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class ManageScreensTest extends ServerTestBase {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Each test sets mActivity before calling title, rows or row, which all read their views from
     * it.
     */
    private Activity mActivity;

    /**
     * versionName is derived as v plus the version code, and installTime becomes firstInstallTime,
     * which the uninstall list orders by.
     */
    private void install(String pkg, String name, int versionCode, long installTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = "v" + versionCode;
        info.firstInstallTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = name;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    private String title() {
        return ((TextView) mActivity.findViewById(R.id.title_text)).getText().toString();
    }

    /** 列表各行 "名称:按钮" */
    private String rows() {
        // populateItems makes the shadow ListView create views for its adapter rows, so
        // getChildCount reflects the data. Rows without a manage button are skipped, and the
        // trailing space is trimmed, giving name1:button1 name2:button2.
        ListView list = mActivity.findViewById(R.id.list);
        shadowOf(list).populateItems();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.manage_item_button) != null) {
                sb.append(text(row, R.id.title)).append(':').append(text(row, R.id.manage_item_button)).append(' ');
            }
        }
        return sb.toString().trim();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * row does not populate the list itself; in these tests it is called after rows has created
     * the child views.
     */
    private View row(int i) {
        return ((ListView) mActivity.findViewById(R.id.list)).getChildAt(i);
    }

    /**
     * Waits until the title text equals the given string. The titles carry the item count in
     * parentheses, so this also waits for loading to finish.
     */
    private void waitForTitle(final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title().equals(title);
            }
        });
    }

    private void openUninstallList() throws Exception {
        // Install times 1000, 3000 and 2000 give the newest-first order metro, music, guard, which
        // differs from the order of these calls.
        install("com.sample.guard", "安全卫士", 12, 1000);
        install("com.sample.metro", "地铁出行", 20, 3000);
        install("com.sample.music", "悦听音乐", 44, 2000);
        mActivity = Robolectric.buildActivity(ManageAppUninstallActivity.class).setup().get();
        waitForTitle("应用卸载 (3)");
    }

    @Test
    public void uninstallListShowsInstalledAppsNewestFirstAndHandsToTheUninstaller() throws Exception {
        openUninstallList();
        assertEquals("地铁出行:卸载 悦听音乐:卸载 安全卫士:卸载", rows());

        // With that ordering, row 1 is the music app, so its button must hand com.sample.music to
        // the system uninstaller.
        row(1).findViewById(R.id.manage_item_button).performClick();
        Intent uninstall = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.sample.music", uninstall.getDataString());
    }

    @Test
    public void uninstallListIsFilledOnTheMainThreadOnly() throws Exception {
        install("com.sample.guard", "安全卫士", 12, 1000);
        // Only create and start run, and the main looper is not idled, so the fragment's
        // background load can finish while its main-thread callback is still queued.
        mActivity = Robolectric.buildActivity(ManageAppUninstallActivity.class).create().start().get();
        Object fragment = ((FragmentActivity) mActivity).getSupportFragmentManager().findFragmentById(R.id.uninstall_content);
        // mLoaded is read by reflection and polled every 20 ms for at most 500 rounds, about 10 s.
        for (int i = 0; i < 500 && !(Boolean) ReflectionHelpers.getField(fragment, "mLoaded"); i++) {
            Thread.sleep(20);
        }
        // 后台扫描已做完而主线程还没运行: 列表不能在 ListView 背后变
        ListView list = mActivity.findViewById(R.id.list);
        // The ListView's cached count must equal its adapter's count; a change to the adapter data
        // made off the main thread would make them differ.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // waitForTitle then lets the queued update run, and the title shows the single app.
        waitForTitle("应用卸载 (1)");
    }

    @Test
    public void packageRemovedBroadcastTakesTheRowAway() throws Exception {
        openUninstallList();
        // The package is removed from the shadow package manager before the removal broadcast is
        // sent, so a rescan would not find it either. Idling delivers the broadcast, and the row
        // and the title count both drop from 3 to 2.
        shadowOf(mApp.getPackageManager()).removePackage("com.sample.music");
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.sample.music")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("地铁出行:卸载 安全卫士:卸载", rows());
        assertEquals("应用卸载 (2)", title());
    }

    /** "我的" 页量的下载目录超过 500MB (稀疏文件) 时提示清理 */
    private static void bigDownloadFolder() throws Exception {
        File measured = new File(Environment.getExternalStorageDirectory(), "Iuu9Market/Download");
        measured.mkdirs();
        RandomAccessFile big = new RandomAccessFile(new File(measured, "big.zip"), "rw");
        // 600L << 20 is 600 × 1,048,576 bytes. setLength extends the file without writing data, so
        // it stays sparse yet reports a size above 500 MB.
        big.setLength(600L << 20);
        big.close();
    }

    @Test
    public void leavingTheMyTabBeforeTheFolderIsMeasuredShowsNoAlert() throws Exception {
        bigDownloadFolder();
        // The paused executor holds every AsyncTask until runAll, so the folder measurement cannot
        // finish before the activity is destroyed.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.home_tab_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // MainActivity is paused, stopped and destroyed before the queued tasks run. The
        // measurement result then arrives with no live screen and must not show the alert.
        main.pause().stop().destroy();
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ApkAlertDialog);
    }

    @Test
    public void fullFolderAlertOpensApkManagerWhichInstallsAndDeletes() throws Exception {
        // The APK manager's directory is emptied first so only the two APKs written below are
        // listed.
        File dir = new File(CacheConstants.DEFAULT_DL_SUBDIR);
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        bigDownloadFolder();
        File guard = new File(dir, "guard.apk");
        File camera = new File(dir, "camera.apk");
        Files.write(guard.toPath(), sServer.getApkBytes("com.sample.guard", 12));
        Files.write(camera.toPath(), sServer.getApkBytes("com.sample.camera", 100));
        // camera is made 5 s newer than guard, which puts it first in the list.
        camera.setLastModified(guard.lastModified() + 5000);
        // camera is installed at the same version code as its APK, so its button offers open;
        // guard is not installed, so it offers install.
        install("com.sample.camera", "美颜相机", 100, 1000);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_tab_my).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ApkAlertDialog;
            }
        });
        // Drains every activity started so far, so the next getNextStartedActivity returns only
        // what the alert's positive button starts.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_positive).performClick();
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ManageApkActivity.class.getName(), open.getComponent().getClassName());

        mActivity = Robolectric.buildActivity(ManageApkActivity.class, open).setup().get();
        waitForTitle("安装包管理 (2)");
        assertEquals("美颜相机:打开 安全卫士:安装", rows());
        row(1).findViewById(R.id.manage_item_button).performClick();
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Installing uses ACTION_VIEW with a FileProvider content URI for the guard file under the
        // app's fileprovider authority.
        assertEquals(FileProvider.getUriForFile(mApp, "com.cydedex.android.fileprovider", guard), install.getData());

        // Deleting row 0, camera, asks for confirmation. After confirming, the file is gone from
        // disk and both the list and the title drop to one entry.
        row(0).findViewById(R.id.manage_item_delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_positive).performClick();
        assertFalse(camera.exists());
        assertEquals("安全卫士:安装", rows());
        assertEquals("安装包管理 (1)", title());
    }
}
