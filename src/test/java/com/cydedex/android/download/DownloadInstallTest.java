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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class DownloadInstallTest extends ServerTestBase {

    static final String PKG = "com.sample.guard";
    final Application mApp = RuntimeEnvironment.getApplication();
    volatile long mId;

    static class Count implements DownloadCountBusiness.OnDownloadCountChangeListener {
        int mCount = -1;

        public void onChange(int count) {
            mCount = count;
        }
    }

    /** status, current_bytes, total_bytes */
    long[] row(long id) {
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
        shadowOf(Looper.getMainLooper()).idle();
        return PackageInfos.getPackageState(mApp, PKG);
    }

    /** 慢速网络：转发替身服务器的回复，发出一半后停住，直到 gate 打开 */
    static void slowProxy(final CountDownLatch gate) throws Exception {
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            public void run() {
                try (Socket s = server.accept()) {
                    String url = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().split(" ")[1];
                    byte[] body = new URL(url).openConnection(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress("127.0.0.1", sServer.getPort()))).getInputStream().readAllBytes();
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                    int half = body.length / 2;
                    out.write(body, 0, half);
                    out.flush();
                    Thread.sleep(700);
                    out.write(body, half, 1);
                    out.flush();
                    gate.await();
                    out.write(body, half + 1, body.length - half - 1);
                    server.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }

    @Test
    public void appDownloadsWithProgressAndInstalls() throws Exception {
        Count all = new Count();
        Count running = new Count();
        MarketApplication.getInstance().registerDownloadCountChangeListener(all);
        MarketApplication.getInstance().registerDownloadingCountChangeListener(running);
        byte[] apk = sServer.getApkBytes(PKG, 12);
        CountDownLatch gate = new CountDownLatch(1);
        slowProxy(gate);

        Helper.downloadFile(mApp, 0, sServer.getHost() + "/apk/" + PKG + "_12.apk", PKG, "安全卫士", null, "1.12",
                new Helper.OnDownloadFileListener() {
                    public void onDownload(long downloadId, int errorCode) {
                        mId = downloadId;
                    }
                });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mId > 0 && row(mId)[1] > 0;
            }
        });
        sServer.useAsProxy();
        long[] mid = row(mId);
        assertEquals(DownloadManager.STATUS_RUNNING, mid[0]);
        assertTrue(mid[1] < apk.length);
        assertEquals(apk.length, mid[2]);
        assertEquals(1, all.mCount);
        assertEquals(1, running.mCount);
        assertEquals(PackageState.INSTALL_DOWNLOADING, PackageInfos.getPackageState(mApp, PKG));

        gate.countDown();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(mApp).peekNextStartedActivity() != null;
            }
        });
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, row(mId)[0]);
        assertEquals(apk.length, row(mId)[1]);
        assertEquals(0, all.mCount);
        assertEquals(0, running.mCount);
        assertEquals(PackageState.INSTALLING, PackageInfos.getPackageState(mApp, PKG));
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, mApp.getContentResolver().openInputStream(install.getData()).readAllBytes());

        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        assertEquals(PackageState.INSTALLED, system(Intent.ACTION_PACKAGE_ADDED));
        shadowOf(mApp.getPackageManager()).deletePackage(PKG);
        assertNull(system(Intent.ACTION_PACKAGE_REMOVED));
    }
}
