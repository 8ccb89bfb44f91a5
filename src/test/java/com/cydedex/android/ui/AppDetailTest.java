/*
 * Drives AppDetailActivity, opened from a list row and by id. It checks the header fields, the tag
 * link, the description toggle and the screenshot viewer. It also follows the download button's
 * label through download, pause, resume, install, update and open. lastStarted empties the
 * shadow's queue of started activities, so each step picks up only the newest Intent. waitBar
 * polls both the button text and the TextProgressBar, because they change as background downloads
 * move on.
 */
package com.cydedex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.receiver.LiquReceiver;
import com.cydedex.android.ui.activity.AppDetailActivity;
import com.cydedex.android.ui.activity.AppListActivity;
import com.cydedex.android.ui.activity.ScreenshotActivity;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.ui.view.FlatGallery;
import com.cydedex.android.ui.view.LowSpeedGallery;
import com.cydedex.android.ui.view.TextProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class AppDetailTest extends ServerTestBase {

    /** Opens an app of the stand-in's list (category 303) as a list row does. */
    private static Activity open(long id) throws Exception {
        // Reads the whole response as one token: \A matches only at the start of input, so the
        // delimiter never splits it.
        String list = new Scanner(new URL(sServer.getHost() + "/request_v9.php?op=app_list&nodeid=303")
                .openStream(), "UTF-8").useDelimiter("\\A").next();
        // Starts the detail page for each row whose mId matches id.
        for (IItem item : ApiResponse.getAppList(list).mAppList) {
            if (((App) item).mId == id) {
                Helper.startAppDetailActivity(RuntimeEnvironment.getApplication(), (App) item);
            }
        }
        // The newest started Intent is used, so Intents queued earlier cannot be picked.
        return Robolectric.buildActivity(AppDetailActivity.class, lastStarted()).setup().get();
    }

    private static Intent lastStarted() {
        Intent last = null;
        // Takes every queued Intent and keeps the last one. Returns null when nothing was started.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the download button's label and the progress text, a pattern (null: no progress bar). */
    private static void waitBar(final Activity a, final String button, final String progress) throws Exception {
        final TextProgressBar bar = a.findViewById(R.id.app_download_progressbar);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A null progress means the bar must be GONE. Otherwise the bar's private mText
                // must match the whole pattern. For example, "下载中 [1-9]\d?%" accepts 1% to 99% but
                // rejects 0% and 100%.
                return button.equals(text(a, R.id.app_download_button)) && (progress == null
                        ? bar.getVisibility() == View.GONE
                        : ((String) ReflectionHelpers.getField(bar, "mText")).matches(progress));
            }
        });
    }

    @Test
    public void openFromListShowsDetailScreenshotsAndDownloads() throws Exception {
        final Activity a = open(2006);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View guess = a.findViewById(R.id.guess_like);
                return guess != null && guess.getVisibility() == View.VISIBLE
                        && sServer.getRequestLog().contains("/icon/2006.png");
            }
        });
        // Category and date are joined without a space, and the other fields with single spaces.
        assertEquals("仙剑奇缘 1.2.0 角色扮演 ｜ 2024-06-05 110.0万次下载", text(a, R.id.name_text) + " "
                + text(a, R.id.version_text) + " " + text(a, R.id.category_text) + text(a, R.id.date_text)
                + " " + text(a, R.id.download_text));
        assertTrue(text(a, R.id.size_text).endsWith("KB"));
        assertEquals("网游", text(a, R.id.cert2_text));
        assertEquals(View.GONE, a.findViewById(R.id.cert3_text).getVisibility());
        // The first tag must open AppListActivity with a URL ending in tag_id=405.
        a.findViewById(R.id.cert1_text).performClick();
        Intent tag = lastStarted();
        assertEquals(AppListActivity.class.getName(), tag.getComponent().getClassName());
        assertTrue(tag.getStringExtra("extra_url").endsWith("tag_id=405"));

        // The description stays cut off with "..." until the more button expands it.
        assertTrue(text(a, R.id.desc_txt).endsWith("..."));
        a.findViewById(R.id.more_btn).performClick();
        assertEquals("收起", text(a, R.id.more_btn));
        assertTrue(text(a, R.id.desc_txt).trim().endsWith("赢取稀有坐骑与称号。"));
        assertEquals("新门派", text(a, R.id.update_desc_txt).trim());
        assertEquals(4, ((GridView) a.findViewById(R.id.hot_list)).getAdapter().getCount());
        assertEquals(1, ((GridView) a.findViewById(R.id.guess_list)).getAdapter().getCount());

        FlatGallery gallery = a.findViewById(R.id.gallery);
        ((ViewGroup) gallery.getChildAt(0)).getChildAt(1).performClick();
        Intent shot = lastStarted();
        assertEquals(1, shot.getIntExtra("extra_position", 0));
        Activity viewer = Robolectric.buildActivity(ScreenshotActivity.class, shot).setup().get();
        LowSpeedGallery g = viewer.findViewById(R.id.screenshot_lowspeed_gallery);
        assertEquals(1, g.getSelectedItemPosition());
        // Clicking the selected image must close the viewer.
        g.performItemClick(g.getSelectedView(), 1, 1);
        assertTrue(viewer.isFinishing());

        waitBar(a, "下载", null);
        a.findViewById(R.id.app_download_button).performClick();
        waitBar(a, "安装", null);
        // Throws away whatever is queued after the download finishes, so the next lastStarted
        // returns the installer Intent from the second click.
        lastStarted();
        a.findViewById(R.id.app_download_button).performClick();
        Intent install = lastStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Compares only the length of the downloaded file with the server's version-120 APK.
        assertEquals(sServer.getApkBytes("com.sample.xianxia", 120).length,
                RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData()).readAllBytes().length);
    }

    @Test
    public void unknownAppClosesAndButtonFollowsDownloadAndInstall() throws Exception {
        // The server does not know id 999999. The page must finish and show a toast.
        AppDetailActivity.launch(RuntimeEnvironment.getApplication(), 999999L, "x", 1);
        final Activity gone = Robolectric.buildActivity(AppDetailActivity.class, lastStarted()).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gone.isFinishing();
            }
        });
        assertEquals("该应用不存在", ShadowToast.getTextOfLatestToast());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.sample.legend";
        // An installed version 32 makes the button start on the update label.
        installed.versionCode = 32;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        Activity a = open(2007);
        waitBar(a, "更新", null);

        // 下载卡住 (替身服务器发出一半后停住)：下载中 → 暂停 → 继续
        CountDownLatch gate = new CountDownLatch(1);
        // The first click comes while transfers are held, so progress stops between 1% and 99%.
        // After the pause click, holding is switched off and the latch is released. The paused
        // label is then checked before the resume click completes the download.
        sServer.holdDownloads(gate);
        a.findViewById(R.id.app_download_button).performClick();
        waitBar(a, "暂停", "下载中 [1-9]\\d?%");
        a.findViewById(R.id.app_download_button).performClick();
        sServer.holdDownloads(null);
        gate.countDown();
        waitBar(a, "继续", "已暂停 [1-9]\\d?%");
        a.findViewById(R.id.app_download_button).performClick();
        waitBar(a, "安装", null);

        // Installing version 33 and delivering PACKAGE_ADDED directly must turn the label to open.
        installed.versionCode = 33;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // Robolectric 注册清单里的接收器时丢了 <data scheme>，测试代系统投递
        new LiquReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.sample.legend")));
        waitBar(a, "打开", null);
    }
}
