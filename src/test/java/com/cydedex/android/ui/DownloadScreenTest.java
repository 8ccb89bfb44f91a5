/*
 * Robolectric tests for the download manager screen. Before each test two APK downloads are
 * started from the test server while the server holds them partway behind a latch; once both have
 * received bytes, DownloadActivity is opened and its list is read. screen() renders the list as
 * section headings plus one "name status button" line per row, so each expected state is a single
 * string. The latch is released by the tests or by openGate, which also clears the server's hold
 * so later tests download freely.
 */
package com.cydedex.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.android.R;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.download.DownloadManager;
import com.cydedex.android.ui.activity.DownloadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class DownloadScreenTest extends ServerTestBase {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * One count opens the gate for both held downloads at once.
     */
    private final CountDownLatch mGate = new CountDownLatch(1);
    private long mGuard;
    private long mMetro;
    private ListView mList;

    /** 两个下载停在一半 (慢速网络), 再打开下载管理 */
    @Before
    public void startTwoDownloads() throws Exception {
        // The hold is set before the downloads start, so neither can finish before the screen is
        // opened.
        sServer.holdDownloads(mGate);
        DownloadManager manager = DownloadManager.getInstance(mApp);
        mGuard = manager.downloadFile(DownloadManager.TYPE_APK, sServer.getHost() + "/apk/com.sample.guard_12.apk", "安全卫士",
                "com.sample.guard", null, "1.12");
        mMetro = manager.downloadFile(DownloadManager.TYPE_APK, sServer.getHost() + "/apk/com.sample.metro_20.apk", "地铁出行",
                "com.sample.metro", null, "4.0");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both downloads must have received some bytes, so the screen opens with both
                // already in progress rather than pending.
                return current(mGuard) > 0 && current(mMetro) > 0;
            }
        });
        mList = (ListView) Robolectric.buildActivity(DownloadActivity.class).setup().get().findViewById(R.id.list);
    }

    @After
    public void openGate() {
        // Counting down again after a test already did so changes nothing, since a latch at zero
        // stays at zero.
        mGate.countDown();
        sServer.holdDownloads(null);
    }

    private long current(long id) {
        return Long.parseLong(column(id, DownloadManager.COLUMN_CURRENT_BYTES));
    }

    private String column(long id, String column) {
        Cursor c = DownloadManager.getInstance(mApp).query(new DownloadManager.Query().setFilterById(id), null);
        try {
            // Returns null when no row matches the id, for example after the download has been
            // removed.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        } finally {
            // The cursor is closed in finally so the repeated polls of waitFor do not leave
            // cursors open.
            c.close();
        }
    }

    /** 列表的样子: 段标题 "#下载中", 行 "名称 状态 按钮" */
    private String screen() {
        // populateItems makes the ListView lay out its rows, so getChildAt sees the adapter's
        // current state.
        shadowOf(mList).populateItems();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mList.getChildCount(); i++) {
            View child = mList.getChildAt(i);
            // Plain TextView children are section headings; download rows are recognised by having
            // a title view.
            if (child instanceof TextView) {
                sb.append('#').append(((TextView) child).getText()).append('\n');
            } else if (child.findViewById(R.id.title) != null) {
                // Only the status text before its first space is kept, so any detail after a space
                // stays out of the comparison.
                sb.append(text(child, R.id.title)).append(' ').append(text(child, R.id.download_status).split(" ")[0])
                        .append(' ').append(text(child, R.id.download_action_button)).append('\n');
            }
        }
        return sb.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first row whose title matches, or null, so clicking a row that is not shown
     * fails with NullPointerException.
     */
    private View row(String title) {
        shadowOf(mList).populateItems();
        for (int i = 0; i < mList.getChildCount(); i++) {
            View child = mList.getChildAt(i);
            if (child.findViewById(R.id.title) != null && text(child, R.id.title).equals(title)) {
                return child;
            }
        }
        return null;
    }

    private void waitForScreen(final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen().equals(expected);
            }
        });
    }

    @Test
    public void downloadsShowProgressThenFinishAndInstall() throws Exception {
        String screen = screen();
        assertTrue(screen, screen.startsWith("#下载中\n"));
        assertTrue(screen, screen.contains("安全卫士") && screen.contains("地铁出行"));
        ProgressBar progress = (ProgressBar) row("安全卫士").findViewById(R.id.download_progress);
        // The server holds downloads at about half, so the bar must read 50 within a tolerance of
        // 5.
        assertEquals(50, progress.getProgress(), 5);

        mGate.countDown();
        waitForScreen("#已完成\n地铁出行 下载完成 安装\n安全卫士 下载完成 安装\n");
        // Drains every intent started earlier, so the next one read is the install intent from the
        // click.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
        }
        row("地铁出行").findViewById(R.id.download_action_button).performClick();
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file name uses the version name given to downloadFile, "4.0", not the 20 in the
        // download URL.
        assertTrue(install.getData().getPath().endsWith("com.sample.metro_4.0.apk"));
    }

    @Test
    public void pauseHoldsResumeFinishesDeleteRemovesRowAndFile() throws Exception {
        // On a running row the action button pauses the download.
        row("安全卫士").findViewById(R.id.download_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen().contains("安全卫士 已暂停 继续"));
        long held = current(mGuard);

        mGate.countDown();
        waitForScreen("#下载中\n安全卫士 已暂停 继续\n#已完成\n地铁出行 下载完成 安装\n");
        // After the gate opens, waits 300 ms and checks that the paused download's byte count has
        // not moved, so the transfer itself stopped and not only its label.
        Thread.sleep(300);
        assertEquals(held, current(mGuard));

        row("安全卫士").findViewById(R.id.download_action_button).performClick();
        waitForScreen("#已完成\n地铁出行 下载完成 安装\n安全卫士 下载完成 安装\n");
        File file = new File(column(mGuard, DownloadManager.COLUMN_LOCAL_FILE));
        // The finished file must match, byte for byte, the APK the server serves for version code
        // 12.
        assertArrayEquals(sServer.getApkBytes("com.sample.guard", 12), Files.readAllBytes(file.toPath()));

        row("安全卫士").findViewById(R.id.download_delete_button).performClick();
        waitForScreen("#已完成\n地铁出行 下载完成 安装\n");
        // Deleting must remove both the row and the file on disk.
        assertFalse(file.exists());
    }
}
