/*
 * Writes search history, an ignored update and two settings, then opens DatabaseHelper and
 * Settings again through a different Context to show that they persist. The restarted context
 * wraps the same Application, so both sides read the same files. Settings.getInstance must return
 * a new object for it, so the values checked come from storage and not from the earlier instance.
 */
package com.cydedex.android.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.liqu.market.model.IgnoreUpdate;
import android.liqu.market.model.SearchHistory;

import com.cydedex.android.ServerTestBase;
import com.cydedex.android.Settings;
import com.cydedex.android.database.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class SavedStateTest extends ServerTestBase {

    @Test
    public void historyIgnoresAndSettingsSurviveARestart() {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        // One search term appears twice. mTime runs 1000 to 1003, which fixes the order.
        String[] searches = {"天气", "相机", "天气", "音乐"};
        for (int i = 0; i < searches.length; i++) {
            SearchHistory h = new SearchHistory();
            h.mText = searches[i];
            h.mTime = 1000 + i;
            db.addToSearchHistory(h);
        }
        IgnoreUpdate ignore = new IgnoreUpdate();
        ignore.mPackageName = "com.sample.cleaner";
        ignore.mVersionCode = 31;
        db.addToIgnore(ignore);
        Settings settings = Settings.getInstance(app);
        assertFalse(settings.isNightMode());
        assertTrue(settings.isShowImage());
        assertTrue(settings.isNotificationVersionUpdate());
        // Root auto-install and auto-update both start off.
        assertFalse(settings.isRootAutoInstallUninstall() || settings.isAutoUpdate());
        settings.setNightMode(true);
        settings.setShowImage(false);

        // 重启: 新的 Application 上下文, 同样的文件
        Context restarted = new ContextWrapper(app) {
            // getApplicationContext returns the wrapper itself, so anything keyed on the
            // application context sees a new object while the files stay the same.
            public Context getApplicationContext() {
                return this;
            }
        };
        List<SearchHistory> history = new DatabaseHelper(restarted).getSearchHistoryList(10);
        // Four adds give three rows, so the duplicate term is kept only once. Newest first gives
        // the last add (1003), then the repeated term at its later time 1002, then the add at
        // 1001.
        assertEquals(3, history.size());
        assertEquals("音乐天气相机", history.get(0).mText + history.get(1).mText + history.get(2).mText);
        assertEquals(31, new DatabaseHelper(restarted).getIgnoreUpdateMap().get("com.sample.cleaner").mVersionCode);
        Settings again = Settings.getInstance(restarted);
        assertTrue(again != settings && again.isNightMode() && !again.isShowImage());

        // Clearing through one context empties the list read through the other, because both use
        // the same database.
        new DatabaseHelper(restarted).removeAllFromSearchHistory();
        assertEquals(0, new DatabaseHelper(app).getSearchHistoryList(10).size());
    }
}
