/*
 * Drives the launcher flow and MainActivity under Robolectric. The launch intent passes through
 * WelcomeActivity into MainActivity, each bottom tab is clicked and the single visible fragment is
 * checked, an uninstall prompt broadcast is answered, and a home-action extra sends the app back
 * through WelcomeActivity. A second test checks the back-press rules for a desktop start and a
 * normal start, and how the update-count broadcast toggles the badge dot. Both tests treat the
 * fragment manager's one added, non-hidden fragment as the current tab.
 */
package com.cydedex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.R;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.ui.activity.MainActivity;
import com.cydedex.android.ui.activity.WelcomeActivity;
import com.cydedex.android.ui.fragment.FindAppFragment;
import com.cydedex.android.ui.fragment.GamesFragment;
import com.cydedex.android.ui.fragment.HomePageFragment;
import com.cydedex.android.ui.fragment.MyManagerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ServerTestBase {

    /**
     * Returns the one fragment that is added and not hidden, or null if there is none. The
     * assertion inside the loop fails the test as soon as a second visible fragment turns up, so a
     * tab switch that leaves the previous fragment showing is caught.
     */
    private static Fragment shown(MainActivity activity) {
        Fragment visible = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                assertEquals(null, visible);
                visible = f;
            }
        }
        return visible;
    }

    @Test
    public void launcherOpensMainWithFourTabs() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher entry must be WelcomeActivity. Its setup is expected to start MainActivity
        // and finish itself, and that started intent is reused to build MainActivity so the test
        // follows the real launch path.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertTrue(welcome.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        assertTrue(shown(main) instanceof HomePageFragment);

        // tabs and fragments are parallel arrays: clicking tabs[i] must leave fragments[i] as the
        // only shown fragment. The last click returns to the home page, which also checks that an
        // earlier tab is shown again.
        int[] tabs = {R.id.home_tab_game, R.id.home_tab_findapp, R.id.home_tab_my, R.id.home_tab_careful};
        Class<?>[] fragments = {GamesFragment.class, FindAppFragment.class, MyManagerFragment.class,
                HomePageFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertTrue(fragments[i].getSimpleName(), fragments[i].isInstance(shown(main)));
            // isShown also checks every ancestor view, so a fragment marked visible inside a
            // hidden container would fail here.
            assertTrue(shown(main).getView().isShown());
        }

        // 卸载提示：LoginCheck 广播弹出，确定打开系统卸载界面
        Intent check = new Intent("com.fooww.soft.android.Presentation.LoginCheck");
        check.putExtra("uninstall_package", "com.example.old");
        LocalBroadcastManager.getInstance(main).sendBroadcast(check);
        // Local broadcasts are delivered through the main looper, so it is idled before looking
        // for the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog must start the system uninstaller for the package named in the
        // broadcast extra, passed as a package: URI.
        dialog.findViewById(R.id.dialog_normal_positive).performClick();
        Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.old"), uninstall.getData());

        // key_home_action 9 经 WelcomeActivity 重启 (只打开过首页)
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // newIntent delivers the extra through onNewIntent rather than onCreate, so this covers
        // the path for an activity that is already running; it must start WelcomeActivity and
        // finish itself.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("key_home_action", 9));
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backPressRuleAndUpdateBadge() throws Exception {
        // 每个 MainActivity 启动时各自请求一次更新数, 等三次结果都到了再发测试广播
        final int[] counted = {0};
        // The receiver is registered on the application's local broadcast manager before any
        // activity starts, so it counts the update-count broadcast from each of the three
        // MainActivity instances below.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        counted[0]++;
                    }
                }, new IntentFilter("liqu.intent.action.UPDATE_NUM_CHANGE"));
        // A start with the deskstart extra finishes on the first back press, with no press-again
        // step.
        MainActivity desk = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("deskstart", true)).setup().get();
        desk.onBackPressed();
        assertTrue(desk.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        // A normal start only shows the press-again toast on the first back press.
        assertEquals(main.getString(R.string.toast_exit_press_back_again), ShadowToast.getTextOfLatestToast());
        // Sleeping 3.1 s lets the press-again window run out, so the next press counts as a first
        // press again: it shows a second toast and does not finish.
        Thread.sleep(3100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // A press right after that falls inside the window and finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());

        MainActivity badge = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dot = badge.homeport;
        // Waiting for three counted broadcasts means all three start-up answers have arrived, so
        // none of them can land after the test values and overwrite the dot state.
        waitFor(() -> counted[0] >= 3);
        Intent change = new Intent("liqu.intent.action.UPDATE_NUM_CHANGE");
        // The same intent is reused with the num extra overwritten: 2 must show the dot and 0 must
        // hide it with GONE, not INVISIBLE.
        int[] nums = {2, 0};
        for (int num : nums) {
            LocalBroadcastManager.getInstance(badge).sendBroadcast(change.putExtra("num", num));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(num > 0 ? View.VISIBLE : View.GONE, dot.getVisibility());
        }
    }
}
