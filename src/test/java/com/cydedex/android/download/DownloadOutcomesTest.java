/*
 * Checks how each download type ends when Helper.downloadFile fetches from sServer: a failed
 * record, an installer Intent carrying a package archive, or a hand-off to
 * DataPackageUnzipActivity. The download runs off the test thread. Its result shows up as either
 * the next started activity on the shadow Application or a PackageState change in PackageInfos, so
 * every test polls for it with waitFor. The data-package tests first mark external storage as
 * mounted, because the archive is unpacked there.
 */
package com.cydedex.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.cydedex.android.ServerTestBase;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.ui.activity.DataPackageUnzipActivity;
import com.cydedex.android.ui.util.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class DownloadOutcomesTest extends ServerTestBase {

    /**
     * Every helper and assertion uses this one Application, so its shadow records each activity
     * that the download code starts.
     */
    final Application mApp = RuntimeEnvironment.getApplication();

    /** 下载并等到交给系统的下一个界面 */
    Intent download(int type, String path, String pkg, String versionName) throws Exception {
        // pkg is passed for both package parameters. The URL is the server host joined with the
        // given path.
        Helper.downloadFile(mApp, type, sServer.getHost() + path, pkg, pkg, null, versionName, null);
        // The condition only peeks, so the Intent stays queued. getNextStartedActivity below then
        // takes it, which leaves the queue empty for the assertions that follow.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(mApp).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * Fails unless the Intent is typed as an Android package archive. It then reads the whole file
     * through the content resolver, so callers can compare it byte for byte with the server's APK.
     */
    static byte[] read(Intent install) throws Exception {
        assertEquals("application/vnd.android.package-archive", install.getType());
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData()).readAllBytes();
    }

    @Test
    public void missingFileFailsAndRemoveClearsState() throws Exception {
        final String pkg = "com.sample.metro";
        // The test expects this version-99 URL to fail. The poll below therefore waits for
        // DOWNLOAD_FAILED instead of a started activity.
        Helper.downloadFile(mApp, DownloadManager.TYPE_APK, sServer.getHost() + "/apk/" + pkg + "_99.apk", pkg, pkg, null, "9", null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PackageInfos.getPackageState(mApp, pkg) == PackageState.DOWNLOAD_FAILED;
            }
        });
        DownloadManager manager = DownloadManager.getInstance(mApp);
        long id = 1; // 本测试的第一条下载
        assertEquals(DownloadManager.STATUS_FAILED, manager.getStatus(id));
        // A failed download must start nothing, so the started-activity queue is still empty.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        manager.remove(id);
        // After remove, getStatus reports 0 for the id and the package state goes back to null, so
        // the failure no longer shows.
        assertEquals(0, manager.getStatus(id));
        assertNull(PackageInfos.getPackageState(mApp, pkg));
    }

    @Test
    public void patchOnInstalledVersionGivesTheNewApk() throws Exception {
        String pkg = "com.sample.cleaner";
        // sourceDir below points at this file, so the installed version 30 has real APK bytes on
        // disk.
        File old = new File(mApp.getFilesDir(), "old.apk");
        Files.write(old.toPath(), sServer.getApkBytes(pkg, 30));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 30;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = old.getPath();
        shadowOf(mApp.getPackageManager()).installPackage(info);

        // The patch for 30→31 must produce exactly the server's full version-31 APK. The state
        // must be UPDATING because version 30 is registered as installed.
        Intent install = download(DownloadManager.TYPE_PATCH, "/patch/" + pkg + "_30_31.patch", pkg, "3.1");
        assertArrayEquals(sServer.getApkBytes(pkg, 31), read(install));
        assertEquals(PackageState.UPDATING, PackageInfos.getPackageState(mApp, pkg));
    }

    @Test
    public void dataPackageIsUnzippedAndItsApkInstalled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pkg = "com.sample.weather";
        // A data package first opens DataPackageUnzipActivity with the package name as an extra.
        // The state stays INSTALL_DOWNLOADED while that step is pending.
        Intent unzip = download(DownloadManager.TYPE_DATA_PACKAGE, "/data/" + pkg + "_8.zip", pkg, "2.1");
        assertEquals(DataPackageUnzipActivity.class.getName(), unzip.getComponent().getClassName());
        assertEquals(pkg, unzip.getStringExtra(DataPackageUnzipActivity.EXTRA_PACKAGE_NAME));
        assertEquals(PackageState.INSTALL_DOWNLOADED, PackageInfos.getPackageState(mApp, pkg));

        // setup() runs the unzip activity's lifecycle. The installer Intent arrives later, which
        // is why there is a second poll.
        Robolectric.buildActivity(DataPackageUnzipActivity.class, unzip).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(mApp).peekNextStartedActivity() != null;
            }
        });
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertArrayEquals(sServer.getApkBytes(pkg, 8), read(install));
        File storage = Environment.getExternalStorageDirectory();
        // Both parts of the archive must be in place: the obb at Android/obb/<pkg>/main.obb, and
        // the APK as <pkg>_8.apk in the storage root, served through the app's FileProvider
        // authority.
        assertTrue(new File(storage, "Android/obb/" + pkg + "/main.obb").isFile());
        assertEquals(FileProvider.getUriForFile(mApp, "com.cydedex.android.fileprovider", new File(storage, pkg + "_8.apk")), install.getData());
    }

    @Test
    public void dataPackageThatCannotBeWrittenInstallsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pkg = "com.sample.weather";
        // 数据写不进去: 它的目录位置已有一个文件
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        // mkdirs creates Android/obb so that createNewFile can put the blocking file there. The
        // assertTrue makes sure the file did not already exist.
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        Intent unzip = download(DownloadManager.TYPE_DATA_PACKAGE, "/data/" + pkg + "_8.zip", pkg, "2.1");
        // get() keeps the activity so the poll can watch isFinishing. The activity must finish
        // without starting an installer, and the state must remain INSTALL_DOWNLOADED.
        final DataPackageUnzipActivity activity = Robolectric.buildActivity(DataPackageUnzipActivity.class, unzip).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals(PackageState.INSTALL_DOWNLOADED, PackageInfos.getPackageState(mApp, pkg));
    }
}
