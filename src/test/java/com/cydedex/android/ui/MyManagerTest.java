/*
 * Checks the My tab's counters and storage bar, the image setting together with the screenshot
 * gallery and notice dialog, and the night-mode restart. Two older installs are expected to give
 * an update count of 2. A download of a missing file adds one entry to the download count.
 * ShadowStatFs fixes the data partition's sizes so the used and free texts and the bar's weight
 * can be computed exactly. The night-mode test follows the restart intent into a fresh
 * MainActivity and checks that it comes back on the My tab in night configuration.
 */
package com.cydedex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.Settings;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.ui.activity.AppDetailActivity;
import com.cydedex.android.ui.activity.DialogActivity;
import com.cydedex.android.ui.activity.MainActivity;
import com.cydedex.android.ui.activity.ScreenshotActivity;
import com.cydedex.android.ui.activity.SettingActivity;
import com.cydedex.android.ui.fragment.MyManagerFragment;
import com.cydedex.android.ui.util.Helper;
import com.cydedex.android.ui.view.FlatGallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.Callable;

public class MyManagerTest extends ServerTestBase {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Only the package name and version code are set; no label or application info is used by
     * these checks.
     */
    private void installOld(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void myTabShowsUpdatesDownloadsAndStorage() throws Exception {
        // Helper.updateNum is static and outlives a single test, so it is reset before counting.
        Helper.updateNum = 0;
        installOld("com.sample.camera", 100);
        installOld("com.sample.cleaner", 30);
        // 1000 total blocks with 250 free and 250 available: used is 1000 - 250 = 750 blocks,
        // which gives the 0.75 weight asserted below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
        // The URL names an APK the server does not serve. The entry still counts once in the
        // download count, which is shown as " 1 " with its padding spaces.
        DownloadManager.getInstance(mApp).downloadFile(DownloadManager.TYPE_APK,
                sServer.getHost() + "/apk/missing.apk", "悦听音乐", "com.sample.music", null, "1.0");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_tab_my).performClick();
        // TAG4 is the tag the My tab fragment is found under.
        final View my = main.getSupportFragmentManager().findFragmentByTag("TAG4").getView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(my, R.id.update_appnum).equals("2") && text(my, R.id.txt_manage_download_num).equals(" 1 ");
            }
        });
        assertEquals("个应用需更新", text(my, R.id.update_introduce));

        long block = ShadowStatFs.BLOCK_SIZE;
        // The expected text is built with the same Formatter and block size, so it matches
        // whatever units and rounding the formatter uses.
        assertEquals("已用" + Formatter.formatFileSize(main, 750 * block) + "  可用"
                + Formatter.formatFileSize(main, 250 * block), text(my, R.id.textview_memory));
        View used = my.findViewById(R.id.textview_memory_used);
        // The used bar's layout weight is the used fraction, 750 / 1000.
        assertEquals(0.75f, ((LinearLayout.LayoutParams) used.getLayoutParams()).weight, 0.001f);
    }

    private static View screenshot(Activity detail) {
        // The screenshot view is the first child of the gallery's first child.
        return ((ViewGroup) ((FlatGallery) detail.findViewById(R.id.gallery)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void settingsTurnOffImagesAndNoticeOpens() throws Exception {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        controller.get().findViewById(R.id.setting_show_image_switch).performClick();
        // Clicking the switch turns show-image off in the shared settings.
        assertFalse(Settings.getInstance(mApp).isShowImage());
        // 关掉, 免得夜间模式切换时它被重建并把开关状态写回
        controller.pause().stop().destroy();

        // 详情页的截图: 第一次点只显示它, 再点才打开大图
        AppDetailActivity.launch(mApp, 2006L, "仙剑奇缘", 1);
        // launch only starts the intent, so the started intent is picked up and used to build the
        // detail activity.
        final Activity detail = Robolectric.buildActivity(AppDetailActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        // Screenshots load asynchronously; the gallery has children only once the detail data has
        // arrived.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                FlatGallery gallery = detail.findViewById(R.id.gallery);
                return gallery != null && gallery.getChildCount() > 0;
            }
        });
        screenshot(detail).performClick();
        // Idling lets any work posted by the first click run, so a delayed activity start would
        // still be caught by the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).getNextStartedActivity());
        screenshot(detail).performClick();
        assertEquals(ScreenshotActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class).setup().get();
        // The title is read from the window's decor view; the notice dialog must show its title
        // and image, and its button must finish the activity.
        assertEquals("开启提示", text(dialog.getWindow().getDecorView(), R.id.dialog_title));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.img_dialog).getVisibility());
        dialog.findViewById(R.id.btn_dialog).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void nightModeRestartsMainOnMyTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_tab_my).performClick();
        // Turning night mode on stores the setting, finishes MainActivity and starts a replacement
        // carrying the nightMode extra.
        main.findViewById(R.id.night_mode).performClick();
        assertTrue(Settings.getInstance(mApp).isNightMode());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("nightMode", false));
        shadowOf(Looper.getMainLooper()).idle();

        // The new activity is built from the restart intent. It must be in night UI mode, open on
        // the My tab fragment and show the night switch checked.
        MainActivity night = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(night.getSupportFragmentManager().findFragmentByTag("TAG4") instanceof MyManagerFragment);
        assertTrue(((CompoundButton) night.findViewById(R.id.night_mode_switch)).isChecked());
    }
}
