/*
 * Robolectric tests that drive MainActivity's game and app tabs, the category and tag list
 * screens, the rank and category pagers, and the app list fragments against the shared test server
 * from ServerTestBase. Helpers find the AppListFragment behind a tab or host screen and wait until
 * its adapter or chip bar has filled. Other helpers flatten chip labels or row ids into
 * space-separated strings, so a whole screen can be checked with one assertEquals or startsWith.
 * Tests that shrink the server's page size put it back to 20 in a finally block, because sServer
 * is static and later tests expect full pages.
 */
package com.cydedex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.liqu.market.model.App;
import android.liqu.market.model.IItem;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.android.R;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.ResType;
import com.cydedex.android.ui.activity.AppListActivity;
import com.cydedex.android.ui.activity.MainActivity;
import com.cydedex.android.ui.activity.SubCategoryActivity;
import com.cydedex.android.ui.adapter.AppListAdapter;
import com.cydedex.android.ui.fragment.AppListFragment;
import com.cydedex.android.ui.fragment.ArticleListFragment;
import com.cydedex.android.ui.fragment.CategoryFragment;
import com.cydedex.android.ui.fragment.RankFragment;
import com.cydedex.android.ui.view.EnhanceListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class CategoryTabsTest extends ServerTestBase {

    /** The stand-in builds each app's APK on first listing; doing it here keeps waitFor's ten seconds for the app. */
    @BeforeClass
    public static void buildApks() throws Exception {
        for (String kind : new String[] {"rj", "yx"}) {
            // The response body is discarded; only the request itself matters.
            new URL(sServer.getHost() + "/request_v9.php?op=app_list&nodeid=" + kind).openStream().close();
        }
    }

    /** The tab's list (its child fragment), or the list itself; waits for count rows. */
    private static AppListFragment list(final Fragment host, final int count) throws Exception {
        // getView() is checked first so the adapter is not read before the host has a view. The
        // count is a lower bound, so asking for 8 also passes with more than 8 rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.getView() != null && list(host).getAdapter().getCount() >= count;
            }
        });
        // The fragment is looked up again after the wait rather than captured, so the one returned
        // is the one present when the condition held.
        return list(host);
    }

    private static AppListFragment list(Fragment host) {
        // A non-list host is assumed to hold its list as child fragment 0. The index is not
        // checked, so a host with no child fragments throws IndexOutOfBoundsException.
        return host instanceof AppListFragment ? (AppListFragment) host
                : (AppListFragment) host.getChildFragmentManager().getFragments().get(0);
    }

    private static ViewGroup chips(Fragment tab) throws Exception {
        // The group is looked up once and then polled, because chips can be added after the tab's
        // view exists; at least one child ends the wait.
        final ViewGroup chips = tab.getView().findViewById(R.id.mRadioGroup_content);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chips.getChildCount() > 0;
            }
        });
        return chips;
    }

    private static String texts(ViewGroup group) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child is cast to TextView, so a non-text child throws ClassCastException.
            // Labels are joined with single spaces and the trailing space is trimmed, so three
            // chips give "A B C".
            sb.append(((TextView) group.getChildAt(i)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    private static String ids(AppListFragment list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to App, and ids come out in adapter order, which the
            // startsWith and equals checks below rely on.
            sb.append(((App) list.getAdapter().getItem(i)).mId).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Opens both tabs and checks each one's chip labels and first listed app, that chip 0 starts
     * nothing and that chip 1 opens SubCategoryActivity with its category URL. Then follows the
     * game category into its tag header and its tag list.
     */
    @Test
    public void tabsShowChipsAndListsAndOpenCategoryAndTagLists() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] tabs = {R.id.home_tab_game, R.id.home_tab_findapp};
        String[] labels = {"全部 休闲益智 动作冒险 角色扮演", "全部 系统工具 生活服务 影音图像"};
        String[] firstIds = {"2001", "1001"};
        String[] categoryIds = {"301", "101"};
        Intent game = null;
        for (int t = 0; t < 2; t++) {
            activity.findViewById(tabs[t]).performClick();
            // Tabs are found by "TAG" plus an offset of 2, so t = 0 looks up "TAG2" for games and
            // t = 1 looks up "TAG3" for the app tab.
            Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("TAG" + (t + 2));
            ViewGroup chips = chips(tab);
            assertEquals(labels[t], texts(chips));
            assertTrue(ids(list(tab, 8)).startsWith(firstIds[t]));
            chips.getChildAt(0).performClick();
            // Clicking chip 0 must start no activity; only chip 1 is expected to open a
            // sub-category screen.
            assertNull(shadowOf(activity).getNextStartedActivity());
            chips.getChildAt(1).performClick();
            Intent sub = shadowOf(activity).getNextStartedActivity();
            assertEquals(SubCategoryActivity.class.getName(), sub.getComponent().getClassName());
            assertEquals("http://appserver.appmarket.example/request_v9.php?op=app_list&nodeid=" + categoryIds[t],
                    sub.getStringExtra("extra_url"));
            // Only the game tab's intent (t == 0) is kept, so the screens built below show the
            // game category, node 301.
            game = t == 0 ? sub : game;
        }

        // The captured intent becomes the new activity's launch intent, so SubCategoryActivity
        // reads the same extra_url the chip put in.
        SubCategoryActivity category = Robolectric.buildActivity(SubCategoryActivity.class, game).setup().get();
        AppListFragment list = list(category.getSupportFragmentManager().findFragmentById(R.id.app_list_content), 4);
        assertEquals("2001 2002 2003 2008", ids(list));
        // The tag header is taken as the first child of the ListView's parent, so this depends on
        // the header sitting before the list in that layout.
        ViewGroup header = (ViewGroup) ((ViewGroup) list.getListView().getParent()).getChildAt(0);
        assertEquals("消除 棋牌", texts(header));
        header.getChildAt(0).performClick();
        Intent tag = shadowOf(category).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("消除", tag.getStringExtra(AppListActivity.EXTRA_TITLE));

        AppListActivity tagList = Robolectric.buildActivity(AppListActivity.class, tag).setup().get();
        list = list(tagList.getSupportFragmentManager().findFragmentById(R.id.app_list_content), 2);
        assertEquals("2003 2008", ids(list));
        // 没有摘要的行显示标签
        ((App) list.getAdapter().getItem(0)).mSummary = "";
        // Passing null as the convert view builds a fresh row, so it picks up the summary cleared
        // above instead of a view bound earlier.
        View row = list.getAdapter().getView(0, null, list.getListView());
        row.findViewById(R.id.tag1_text).performClick();
        // The row's tag must lead back to the same tag list, so its extra_url must match the one
        // from the header tag's intent.
        assertEquals(tag.getStringExtra("extra_url"),
                shadowOf(tagList).getNextStartedActivity().getStringExtra("extra_url"));
    }

    /**
     * Wraps one app of type 2 in an AppListAdapter in checkbox mode inside a plain 480 by 800
     * ListView, and checks that the row still gets a visible, unchecked check box.
     */
    @Test
    public void checkboxListLaysOutRowsOfAnyType() {
        Context context = RuntimeEnvironment.getApplication();
        App app = new App();
        app.mName = "其他类型";
        app.mPackageName = "com.sample.other";
        app.mType = 2;
        ArrayList<IItem> items = new ArrayList<IItem>();
        items.add(app);
        AppListAdapter adapter = new AppListAdapter(context, items, null, AppListFragment.VIEW_TYPE_CHECKBOX);
        ListView view = new ListView(context);
        view.setAdapter(adapter);
        // Two notify, measure and layout passes let the second pass hand the first pass's row back
        // to getView as a recycled view, so both the fresh and the reuse path run.
        for (int i = 0; i < 2; i++) {
            adapter.notifyDataSetChanged();
            view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
        }
        CheckBox box = (CheckBox) view.getChildAt(0).findViewById(R.id.checkbox);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertFalse(box.isChecked());
    }

    /**
     * With pages of 3, scrolls the game tab's list to its end, checks that pull to refresh is on
     * only at the top, then fires a refresh and waits for the chip bar to be rebuilt.
     */
    @Test
    public void gamesListPagesToTheEndPullOnlyAtTopReloadsAllChips() throws Exception {
        // Pages of 3 split the game node's eight apps into 3, 3 and 2, so all eight rows appear
        // only after two load-more rounds.
        sServer.setPageSize(3);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(R.id.home_tab_game).performClick();
            Fragment games = activity.getSupportFragmentManager().findFragmentByTag("TAG2");
            final AppListFragment list = list(games, 3);
            final EnhanceListView view = list.getListView();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Each poll scrolls to the second-to-last row so that more pages are
                    // requested, then idles the main looper 50 ms so posted work runs. The poll
                    // stops when the footer text equals R.string.loading_more_finish.
                    view.setSelection(view.getCount() - 2);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    return view.getContext().getString(R.string.loading_more_finish).equals(
                            ((TextView) view.findViewById(R.id.loading_more_text)).getText().toString());
                }
            });
            assertEquals("2001 2002 2003 2004 2005 2006 2007 2008", ids(list));

            SwipeRefreshLayout swipe = games.getView().findViewById(R.id.swipeRefreshLayout);
            // While the list is scrolled away from row 0 the swipe layout must be disabled; going
            // back to row 0 must enable it.
            assertFalse(swipe.isEnabled());
            view.setSelection(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertTrue(swipe.isEnabled());

            final ViewGroup chips = chips(games);
            // The labels stay the same after a reload, so the first chip view is kept and the wait
            // below detects a rebuilt bar by view identity.
            final View old = chips.getChildAt(0);
            // mListener is SwipeRefreshLayout's private listener field. It is read by reflection
            // so onRefresh can be called directly instead of faking a pull gesture.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return chips.getChildAt(0) != old;
                }
            });
            assertEquals("全部 休闲益智 动作冒险 角色扮演", texts(chips));
        } finally {
            sServer.setPageSize(20);
        }
    }

    /** Destroys the fragment's view and makes it again, as coming back from the back stack does. */
    private static void recreateView(FragmentManager manager, Fragment fragment) {
        // commitNow on both steps destroys and rebuilds the view synchronously, before the looper
        // is idled for any posted work.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** An app list screen whose own list waits; the fragment under test replaces it. */
    private static AppListActivity host(Fragment fragment, String url) {
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class,
                new Intent().putExtra("extra_url", AppListFragment.URL_DELAY)).setup().get();
        // A null url leaves the fragment's arguments untouched; the pager fragments below are
        // hosted that way.
        if (url != null) {
            fragment.setArguments(AppListActivity.intentToFragmentArguments(new Intent().putExtra("extra_url", url)));
        }
        // replace takes the activity's own list out of R.id.app_list_content, so the fragment
        // under test is the only fragment in that container.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.app_list_content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return activity;
    }

    /**
     * Rebuilds the view of each tab and of the rank and category pagers, checking that no
     * duplicate child fragments appear, then checks that a week switch on the rebuilt rank pager
     * reloads every page.
     */
    @Test
    public void recreatedViewsKeepOneListAndTheirOwnPages() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] tabs = {R.id.home_tab_game, R.id.home_tab_findapp};
        for (int t = 0; t < 2; t++) {
            activity.findViewById(tabs[t]).performClick();
            Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("TAG" + (t + 2));
            list(tab, 8);
            recreateView(activity.getSupportFragmentManager(), tab);
            // After the rebuild the tab must still hold one child fragment, its list, and not a
            // second one added by the new view.
            assertEquals(1, tab.getChildFragmentManager().getFragments().size());
            list(tab, 8);
        }

        Fragment[] pagers = {new RankFragment(), new CategoryFragment()};
        int[] pagerIds = {R.id.view_pager, R.id.category_view_pager};
        // The rank pager is expected to hold 4 pages and the category pager 2, counted both as
        // child fragments and as adapter pages.
        int[] pages = {4, 2};
        for (int p = 0; p < 2; p++) {
            FragmentManager manager = host(pagers[p], null).getSupportFragmentManager();
            recreateView(manager, pagers[p]);
            // Exactly one fragment is in the activity's manager, the pager, because host replaced
            // the activity's own list.
            assertEquals(1, manager.getFragments().size());
            assertEquals(pages[p], pagers[p].getChildFragmentManager().getFragments().size());
            assertEquals(pages[p], ((ViewPager) pagers[p].getView().findViewById(pagerIds[p])).getAdapter().getCount());
        }
        // 重建后换周期, 四个榜单重新加载
        pagers[0].getView().findViewById(R.id.txt_week).performClick();
        for (Fragment page : pagers[0].getChildFragmentManager().getFragments()) {
            // Each page must show at least one row; list() accepts a page that is an
            // AppListFragment or one that holds a list as its first child.
            list(page, 1);
        }
    }

    /**
     * Points an AppListFragment and an ArticleListFragment at a path the server does not serve,
     * waits for the error view, presses retry and checks that the server saw a second request.
     */
    @Test
    public void listsLoadAgainAfterAnIllegalResponse() throws Exception {
        final String missing = sServer.getHost() + "/missing.php?op=app_list";
        Fragment[] lists = {new AppListFragment(), new ArticleListFragment()};
        for (final Fragment list : lists) {
            // The log is cleared for each fragment so the count below covers only this fragment's
            // requests.
            sServer.clearRequestLog();
            host(list, missing);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return list.getView().findViewById(R.id.fullscreen_data_error_root).getVisibility() == View.VISIBLE;
                }
            });
            list.getView().findViewById(R.id.btn_load_data_retry).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    int count = 0;
                    for (String line : sServer.getRequestLog()) {
                        count += line.startsWith("/missing.php") ? 1 : 0;
                    }
                    // The first load plus the retry make two; the wait ends only when the count is
                    // exactly 2.
                    return count == 2;
                }
            });
        }
    }

    /**
     * Loads page 1 of the rj node with pages of 3, calls setUrl, then hands the fragment a page-2
     * reply for the old URL and checks that the list, once it has 3 rows, still starts with the
     * first page's ids.
     */
    @Test
    public void setUrlDropsTheEarlierPageThatArrivesLate() throws Exception {
        sServer.setPageSize(3);
        try {
            String url = sServer.getHost() + "/request_v9.php?op=app_list&nodeid=rj";
            AppListActivity activity = Robolectric.buildActivity(AppListActivity.class,
                    new Intent().putExtra("extra_url", url)).setup().get();
            AppListFragment list = list(activity.getSupportFragmentManager().findFragmentById(R.id.app_list_content), 3);
            String first = ids(list);
            // Page 2 is fetched straight from the server, so the exact body the fragment would
            // have got can be delivered by hand later.
            InputStream in = new URL(url + "&page=2").openStream();
            // The "\\A" delimiter makes Scanner return the whole stream as one token.
            String page2 = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            in.close();
            final AtomicBoolean told = new AtomicBoolean();
            list.getAdapter().registerDataSetObserver(new DataSetObserver() {
                public void onChanged() {
                    told.set(true);
                }
            });
            // setUrl must notify the adapter's observers at once, which the observer registered
            // above records.
            list.setUrl("day");
            assertTrue(told.get());
            // The RequestInfo names page 2 of the old URL, so this reply arrives as if from a
            // request made before setUrl.
            list.onCacheSuccess(256, new RequestInfo(ResType.api, url + "&page=2"), page2);
            assertTrue(ids(list(list, 3)).startsWith(first));
        } finally {
            sServer.setPageSize(20);
        }
    }
}
