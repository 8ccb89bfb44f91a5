/*
 * Covers the self-update check that MainActivity makes on start. The server is told which version
 * to offer and whether it is forced. A newer version shows a popup whose confirm button downloads
 * the APK with a percentage progress text and then starts the installer. A second start with the
 * file already downloaded installs without another request. The current version shows nothing, a
 * forced update ignores outside taps and back, and its cancel calls System.exit, which a temporary
 * SecurityManager catches here.
 */
package com.cydedex.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.liqucn.util.PreferenceManager;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cydedex.android.MarketConstants;
import com.cydedex.android.R;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.cache.CacheManager;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class SelfUpdateTest extends ServerTestBase {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // External storage is mounted before each test so the update APK can be written under the
        // market path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Waits until the latest popup created in the application is showing, then returns it.
     */
    private static PopupWindow waitForPopup() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return p != null && p.isShowing();
            }
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private File apk(int versionCode) {
        // Downloaded update files are named by the app name plus the version code, under
        // MarketConstants.PATH_ROOT.
        return new File(MarketConstants.PATH_ROOT, mApp.getString(R.string.app_name) + versionCode + ".apk");
    }

    /**
     * Counts logged requests whose path starts with /apk/, to tell whether a download was
     * requested.
     */
    private static int apkRequests() {
        int n = 0;
        for (String line : sServer.getRequestLog()) {
            if (line.startsWith("/apk/")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void newerVersionDownloadsWithPercentageAndInstalls() throws Exception {
        sServer.setSelfUpdate(2, false);
        // A file left from an earlier run is deleted so the first start has to download.
        apk(2).delete();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final PopupWindow popup = waitForPopup();
        View v = popup.getContentView();
        assertEquals(main.getString(R.string.update_title, "2.0"), ((TextView) v.findViewById(R.id.tv_title)).getText());
        String message = ((TextView) v.findViewById(R.id.tv_content)).getText().toString();
        // Only the two ends of the release notes are checked.
        assertTrue(message, message.startsWith("1. 下载更稳定") && message.endsWith("2. 修复已知问题"));

        final List<String> shown = new ArrayList<String>();
        ((TextView) v.findViewById(R.id.tv_pg)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        // The latch holds the server's downloads so a partial percentage can be seen. The wait
        // below needs the last text to be 1 to 99 followed by a percent sign, such as 37%, which
        // excludes 0% and 100%.
        CountDownLatch gate = new CountDownLatch(1);
        sServer.holdDownloads(gate);
        v.findViewById(R.id.txt_confirm).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shown.isEmpty() && shown.get(shown.size() - 1).matches("[1-9]\\d?%");
            }
        });
        // Releasing the latch and clearing the hold lets the download finish; the popup closes and
        // the last progress text must be 100%.
        gate.countDown();
        sServer.holdDownloads(null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !popup.isShowing();
            }
        });
        assertEquals("100%", shown.get(shown.size() - 1));
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + FileProvider.getUriForFile(mApp, "com.cydedex.android.fileprovider", apk(2)), install.getAction() + " " + install.getData());
        // The saved file must match the APK bytes served for this package at version 2.
        assertArrayEquals(sServer.getApkBytes(MarketConstants.PACKAGE_NAME, 2), Files.readAllBytes(apk(2).toPath()));

        // 已下载: 下次启动从偏好重建弹窗, 确认后直接安装 (系统把这个包读作同一签名的本应用)
        PackageInfo archive = new PackageInfo();
        archive.packageName = mApp.getPackageName();
        // The archive info and the installed package get the same signature, so the downloaded
        // file is read as this app's own package.
        archive.signatures = new Signature[] {new Signature("3082")};
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(archive.packageName).signatures = archive.signatures;
        shadowOf(mApp.getPackageManager()).setPackageArchiveInfo(apk(2).getPath(), archive);
        // The request count is taken before the second start and compared after confirm, showing
        // that no new download was made.
        int downloads = apkRequests();
        Robolectric.buildActivity(MainActivity.class).setup();
        PopupWindow again = waitForPopup();
        again.getContentView().findViewById(R.id.txt_confirm).performClick();
        assertFalse(again.isShowing());
        assertEquals(FileProvider.getUriForFile(mApp, "com.cydedex.android.fileprovider", apk(2)), shadowOf(mApp).getNextStartedActivity().getData());
        assertEquals(downloads, apkRequests());
    }

    @Test
    public void currentVersionShowsNothingAndForcedUpdateStays() throws Exception {
        sServer.setSelfUpdate(1, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // 同一请求的回复也交给这个监听者, 它收到时 MainActivity 的已处理
        final boolean[] answered = new boolean[1];
        CacheManager.getInstance(mApp).register(9, ApiRequest.getClientUpdateRequest(), new OnCacheListener() {
            public void onCacheSuccess(int requestId, RequestInfo info, Object result) {
                answered[0] = true;
            }

            public void onCacheFailed(int requestId, RequestInfo info, CacheException e) { }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answered[0];
            }
        });
        // With version 1 offered, no popup was created at all.
        assertNull(shadowOf(mApp).getLatestPopupWindow());

        // 一天后再检查
        PreferenceManager.getInstance(mApp).putSharedLongAsyn("client_update_checktime", System.currentTimeMillis() - 86400001L);
        // Version 3 is offered as a forced update.
        sServer.setSelfUpdate(3, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PopupWindow popup = waitForPopup();
        View v = popup.getContentView();
        // 点外围区域不关闭
        v.findViewById(R.id.linear_update_out).performClick();
        v.findViewById(R.id.linear_update_out_down).performClick();
        // 返回键进入有焦点的窗口: 可获焦的弹窗, 否则 Activity
        View focused = popup.isFocusable() ? v.getRootView() : main.getWindow().getDecorView();
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Neither the outside taps nor back may close the forced popup.
        assertTrue(popup.isShowing());

        // 取消即退出: System.exit 被拦下, 测试进程不退出
        SecurityManager old = System.getSecurityManager();
        // checkPermission is overridden to allow everything else, so only exit is blocked. The
        // exit status goes into the message so the catch can check that it was 0.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) { }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            v.findViewById(R.id.txt_cancel).performClick();
            fail("cancel did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored in finally so later tests run under the normal exit
            // rules.
            System.setSecurityManager(old);
        }
    }

    @Test
    public void unreadableAnswerWithoutBrowserKeepsMainOpen() {
        // checkActivities makes a start with no matching activity fail, so no browser can be
        // opened.
        shadowOf(mApp).checkActivities(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's private listener is fetched by reflection and given the answer [] for
        // request id 3. The activity must start nothing and stay open.
        OnCacheListener listener = ReflectionHelpers.getField(main, "mOnCacheListener");
        listener.onCacheSuccess(3, null, "[]");
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }
}
