/*
 * Robolectric tests for MainActivity's home tab against the test server. They cover the four
 * ranking lists, the full-screen error view and retry when no server can be reached, and the
 * download indicator on the home page. ranking() fetches a ranking from the server and parses it
 * with ApiResponse, so the expected rows come from the same kind of response the app reads, cut to
 * the first ten. LISTS and ORDERS are parallel arrays: index i pairs a list view with the orderby
 * value it shows.
 */
package com.cydedex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.liqu.market.model.App;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.ui.activity.AppDetailActivity;
import com.cydedex.android.ui.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class HomePageTest extends ServerTestBase {

    private static final int[] LISTS = {R.id.hot_soft_list, R.id.hot_soft_down_list,
            R.id.hot_games_list, R.id.hot_games_down_list};
    /**
     * Same order as LISTS; entries at the same index belong together.
     */
    private static final String[] ORDERS = {"rj_rise", "rj_download", "yx_rise", "yx_download"};

    /** The stand-in builds each app's APK on first listing; doing it here keeps waitFor's ten seconds for the app. */
    @BeforeClass
    public static void buildApks() throws Exception {
        for (String kind : new String[] {"rj", "yx"}) {
            new URL(sServer.getHost() + "/request_v9.php?op=app_list&nodeid=" + kind).openStream().close();
        }
    }

    /** The ranking as the stand-in computes it. */
    private static List<App> ranking(String orderby) throws Exception {
        InputStream in = new URL(sServer.getHost() + "/request_v9.php?op=bangdan_list&orderby=" + orderby)
                .openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies the whole body; read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        List<App> apps = ApiResponse.getAppList(out.toString("UTF-8")).mAppList;
        // The home lists are expected to show at most ten apps, so a ranking of 25 apps yields its
        // first 10 and one of 6 yields all 6.
        return apps.subList(0, Math.min(10, apps.size()));
    }

    private static void waitForRows(final MainActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int id : LISTS) {
                    ListView list = activity.findViewById(id);
                    // A list that is not yet inflated (null) or still empty keeps the wait going;
                    // all four must have rows.
                    if (list == null || list.getAdapter().getCount() == 0) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void homeTabShowsFourRankingsAndOpensDetail() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRows(activity);
        for (int i = 0; i < LISTS.length; i++) {
            ListView list = activity.findViewById(LISTS[i]);
            List<App> expected = ranking(ORDERS[i]);
            // The orderby value is the failure message, so a mismatch names the ranking that was
            // wrong.
            assertEquals(ORDERS[i], expected.size(), list.getAdapter().getCount());
            for (int j = 0; j < expected.size(); j++) {
                App app = expected.get(j);
                View row = list.getAdapter().getView(j, null, list);
                assertEquals(app.mName, ((TextView) row.findViewById(R.id.title)).getText().toString());
                assertEquals(app.mAppSizeText, ((TextView) row.findViewById(R.id.size)).getText().toString());
                assertEquals(app.mSummary, ((TextView) row.findViewById(R.id.summary)).getText().toString());
                // The rating is only checked to be above zero, not compared with a value.
                assertTrue(((RatingBar) row.findViewById(R.id.myRatingBar)).getRating() > 0);
                assertEquals("下载", ((Button) row.findViewById(R.id.download_button)).getText().toString());
            }
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
        // The icon is polled after the row is built, because its drawable is set later than the
        // row itself.
        final ImageView icon = (ImageView) ((ListView) activity.findViewById(LISTS[0])).getAdapter()
                .getView(0, null, null).findViewById(R.id.icon);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return icon.getDrawable() != null;
            }
        });

        ListView games = activity.findViewById(R.id.hot_games_down_list);
        App first = ranking("yx_download").get(0);
        // Simulates a tap on the first row of the game download ranking, whose intent must carry
        // that app's id, package and name.
        games.performItemClick(games.getAdapter().getView(0, null, games), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(first.mId, intent.getLongExtra("extra_id", 0));
        assertEquals(first.mPackageName, intent.getStringExtra("extra_package_name"));
        assertEquals(first.mName, intent.getStringExtra("extra_title"));
        assertNotNull(intent.getSerializableExtra("extra_item"));
    }

    @Test
    public void unreachableServerShowsErrorViewAndRetryLoads() throws Exception {
        // Binding to port 0 gets a free port; closing it leaves a port with nothing listening.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        // Pointing the HTTP proxy at that closed port makes every request fail to connect, so the
        // home page must show its error view.
        System.setProperty("http.proxyPort", String.valueOf(port));
        final MainActivity activity;
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return activity.findViewById(R.id.fullscreen_error_root).getVisibility() == View.VISIBLE;
                }
            });
            assertEquals(View.GONE, activity.findViewById(R.id.scrollView).getVisibility());
        } finally {
            // useAsProxy is called in finally so the retry below, and later tests, reach the test
            // server again.
            sServer.useAsProxy();
        }
        activity.findViewById(R.id.btn_retry).performClick();
        waitForRows(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.fullscreen_error_root).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
    }

    private static View port(MainActivity activity) {
        // TAG1 is the home tab's fragment; img_home_port is the view whose visibility follows the
        // download count.
        return activity.getSupportFragmentManager().findFragmentByTag("TAG1").getView().findViewById(R.id.img_home_port);
    }

    @Test
    public void closedHomeNoLongerFollowsTheDownloadCount() throws Exception {
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        View closedPort = port(closed.get());
        // The first activity is paused, stopped and destroyed, but its port view is kept so the
        // test can check it no longer changes.
        closed.pause().stop().destroy();
        final View port = port(Robolectric.buildActivity(MainActivity.class).setup().get());
        // With no download running, the new home page hides the indicator.
        assertEquals(View.GONE, port.getVisibility());
        CountDownLatch gate = new CountDownLatch(1);
        // Holding the download keeps it running, so the count stays above zero while the views are
        // checked.
        sServer.holdDownloads(gate);
        DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        long id = manager.downloadFile(DownloadManager.TYPE_APK, sServer.getHost() + "/apk/com.sample.guard_12.apk", "安全卫士",
                "com.sample.guard", null, "1.12");
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return port.getVisibility() == View.VISIBLE;
                }
            });
            // The destroyed activity's view must stay GONE even though the live one turned
            // VISIBLE.
            assertEquals(View.GONE, closedPort.getVisibility());
        } finally {
            gate.countDown();
            sServer.holdDownloads(null);
            // The download is removed so it does not show up in later tests.
            manager.remove(id);
        }
    }
}
