/*
 * Follows one APK through the app's download manager and package tracking. The server holds the
 * download half sent so that progress, counters and package state can be checked mid-way. It then
 * releases the download and checks the finished row, the install intent and its bytes. Faked
 * system package broadcasts finally move the package state to installed and back to none.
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
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.business.DownloadCountBusiness;
import com.cydedex.android.provider.PackageInfos;
import com.cydedex.android.provider.PackageState;
import com.cydedex.android.ui.util.Helper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class DownloadInstallTest extends ServerTestBase {

    static final String PKG = "com.sample.guard";
    final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * volatile so that the id written in the download callback is seen by the polling condition.
     */
    volatile long mId;

    static class Count implements DownloadCountBusiness.OnDownloadCountChangeListener {
        /**
         * Stays at -1 until the first onChange, telling "never called" apart from a real zero.
         */
        int mCount = -1;

        public void onChange(int count) {
            mCount = count;
        }
    }

    /** status, current_bytes, total_bytes */
    long[] row(long id) {
        // Precondition: a row with this id exists.
        Cursor c = DownloadManager.getInstance(mApp).query(new DownloadManager.Query().setFilterById(id), null);
        c.moveToFirst();
        long[] row = {c.getInt(c.getColumnIndex("status")), c.getLong(c.getColumnIndex("current_bytes")),
                c.getLong(c.getColumnIndex("total_bytes"))};
        c.close();
        return row;
    }

    /** 系统的包广播 */
    PackageState system(String action) {
        mApp.sendBroadcast(new Intent(action, Uri.parse("package:" + PKG)));
        // Idling the main looper runs the receivers before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        return PackageInfos.getPackageState(mApp, PKG);
    }

    @Test
    public void appDownloadsWithProgressAndInstalls() throws Exception {
        Count all = new Count();
        Count running = new Count();
        MarketApplication.getInstance().registerDownloadCountChangeListener(all);
        MarketApplication.getInstance().registerDownloadingCountChangeListener(running);
        // Expected bytes of version 12, compared against the progress and the installed file.
        byte[] apk = sServer.getApkBytes(PKG, 12);
        CountDownLatch gate = new CountDownLatch(1);
        sServer.holdDownloads(gate);

        Helper.downloadFile(mApp, DownloadManager.TYPE_APK, sServer.getHost() + "/apk/" + PKG + "_12.apk", PKG, "安全卫士", null, "1.12",
                new Helper.OnDownloadFileListener() {
                    public void onDownload(long downloadId, int errorCode) {
                        mId = downloadId;
                    }
                });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Done once the id is known and some bytes are written while the rest is held.
                return mId > 0 && row(mId)[1] > 0;
            }
        });
        // Mid-way: running, fewer bytes than the file but the total already known, both counters
        // at 1, and the package marked as downloading.
        long[] halfway = row(mId);
        assertEquals(DownloadManager.STATUS_RUNNING, halfway[0]);
        assertTrue(halfway[1] < apk.length);
        assertEquals(apk.length, halfway[2]);
        assertEquals(1, all.mCount);
        assertEquals(1, running.mCount);
        assertEquals(PackageState.INSTALL_DOWNLOADING, PackageInfos.getPackageState(mApp, PKG));

        gate.countDown();
        // Clearing the hold also lets later downloads through unblocked.
        sServer.holdDownloads(null);
        // An install activity being started marks the end of the download.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(mApp).peekNextStartedActivity() != null;
            }
        });
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, row(mId)[0]);
        assertEquals(apk.length, row(mId)[1]);
        // Both counters are back at 0, and the package is now installing.
        assertEquals(0, all.mCount);
        assertEquals(0, running.mCount);
        assertEquals(PackageState.INSTALLING, PackageInfos.getPackageState(mApp, PKG));
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's content URI must give back exactly the served bytes.
        assertArrayEquals(apk, mApp.getContentResolver().openInputStream(install.getData()).readAllBytes());

        // Minimal package info, so that the shadow package manager reports the app as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        assertEquals(PackageState.INSTALLED, system(Intent.ACTION_PACKAGE_ADDED));
        shadowOf(mApp.getPackageManager()).deletePackage(PKG);
        // After removal the state lookup returns null.
        assertNull(system(Intent.ACTION_PACKAGE_REMOVED));
    }
}
