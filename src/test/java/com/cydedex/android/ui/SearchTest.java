/*
 * Drives SearchActivity against the test server. The hot-words fragment shows the search history,
 * a search hides it and fills an app tab and an article tab, and back returns to it. open builds a
 * new activity and waits until the hot list has an adapter. search types the keyword and clicks
 * search. waitForNames compares the adapter's item names, apps by name and articles by title, with
 * an expected list. A page size of 1 forces each tab to load page after page, so matching the full
 * list means every page was fetched.
 */
package com.cydedex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.liqu.market.model.App;
import android.liqu.market.model.SearchHistory;
import android.liqucn.market.model.Article;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cydedex.android.R;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.ui.activity.ArticleDetailActivity;
import com.cydedex.android.ui.activity.SearchActivity;
import com.cydedex.android.ui.fragment.AppListFragment;
import com.cydedex.android.ui.fragment.ArticleListFragment;
import com.cydedex.android.ui.fragment.SearchHotFragment;
import com.cydedex.android.ui.fragment.SearchResultFragment;
import com.cydedex.android.ui.view.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class SearchTest extends ServerTestBase {

    private SearchActivity mActivity;

    /**
     * Each call builds a new SearchActivity and replaces mActivity, so the helpers after it read
     * the newest instance; the history list is reloaded this way.
     */
    private SearchActivity open() throws Exception {
        mActivity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return hot().getListView().getAdapter() != null;
            }
        });
        return mActivity;
    }

    private SearchHotFragment hot() {
        return (SearchHotFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.search_hot_fragment);
    }

    private SearchResultFragment result() {
        return (SearchResultFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.search_result_fragment);
    }

    /**
     * Returns the first fragment of the given type among those the fragment manager holds, and
     * fails the test with the type's name if there is none.
     */
    private <T extends Fragment> T tab(Class<T> type) {
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private void search(String keyword) {
        ((EditText) mActivity.findViewById(R.id.search_edit)).setText(keyword);
        mActivity.findViewById(R.id.search_button).performClick();
        // Idling runs the click's posted work, such as hiding the hot fragment, before the test
        // checks the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForCount(final ArrayAdapter adapter, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == count;
            }
        });
    }

    private static String name(Object item) {
        // Any item that is not an App is cast to Article, so another item type would throw
        // ClassCastException.
        return item instanceof App ? ((App) item).mName : ((Article) item).mArticleTitle;
    }

    /** Waits until the list shows these items, all pages of them. */
    private void waitForNames(final ArrayAdapter adapter, final String... names) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The names are rebuilt on each poll because pages are appended to the adapter as
                // they arrive.
                List<String> shown = new ArrayList<String>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    shown.add(name(adapter.getItem(i)));
                }
                return shown.equals(Arrays.asList(names));
            }
        });
    }

    private String history(int i) {
        return ((SearchHistory) hot().getAdapter().getItem(i)).mText;
    }

    @Test
    public void searchListsAppsAndArticlesAndOpensAnArticle() throws Exception {
        // With a page size of 1 each result comes on its own page, so two app names mean two pages
        // were loaded.
        sServer.setPageSize(1);
        open();
        search("天气");
        assertEquals(View.GONE, hot().getView().getVisibility());
        AppListFragment apps = tab(AppListFragment.class);
        ArticleListFragment articles = tab(ArticleListFragment.class);
        waitForNames(apps.getAdapter(), "晴空天气", "天气时钟");
        waitForNames(articles.getAdapter(), "晴空天气上手：三个隐藏功能");
        // 之后的关键词, 两个标签页同样翻到最后一页
        search("chess");
        waitForNames(apps.getAdapter(), "Chess Master 国际象棋", "中国象棋");
        waitForNames(articles.getAdapter(), "Chess Master 开局技巧", "中国象棋 Chess 残局十题");
        search("清理");
        waitForNames(apps.getAdapter(), "手机清理大师", "文件管家");
        waitForNames(articles.getAdapter(), "手机清理大师：释放存储空间的五个方法", "清理微信缓存的小窍门");
        // The page size goes back to 20 before the article click and the later history reload.
        sServer.setPageSize(20);

        ListView list = ((PullToRefreshListView) articles.getView()
                .findViewById(R.id.listView_article_list)).getRefreshableView();
        // Clicking position 0 of the refreshable list must open the first article's detail screen.
        list.performItemClick(null, 0, 0);
        assertEquals(ArticleDetailActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        mActivity.onBackPressed();
        assertEquals(View.VISIBLE, hot().getView().getVisibility());
        open();
        // Three keywords were searched in this test, so the history has three entries with the
        // latest first.
        waitForCount(hot().getAdapter(), 3);
        assertEquals("清理", history(0));
    }

    @Test
    public void noHitShowsEmptyViewAndHistoryKeepsNewestFirstUntilCleared() throws Exception {
        open();
        search("天气");
        waitForNames(tab(AppListFragment.class).getAdapter(), "晴空天气", "天气时钟");
        waitForNames(tab(ArticleListFragment.class).getAdapter(), "晴空天气上手：三个隐藏功能");
        // A keyword with no results must make the result fragment's empty view visible.
        search("nothing-here");
        final SearchResultFragment result = result();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result.getEmptyView().getVisibility() == View.VISIBLE;
            }
        });
        // Searching the same keyword again moves it to the front instead of adding a third entry,
        // so the history holds 2 items.
        search("天气");

        open();
        waitForCount(hot().getAdapter(), 2);
        assertEquals("天气", history(0));
        assertEquals("nothing-here", history(1));
        // The clear control is visible while history exists and gone once it is cleared.
        View clear = hot().getView().findViewById(R.id.clear_hack);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        waitForCount(hot().getAdapter(), 0);
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void articlesOfAKeywordWithASpaceRefresh() throws Exception {
        open();
        search("Chess Master");
        final ArticleListFragment articles = tab(ArticleListFragment.class);
        waitForNames(articles.getAdapter(), "Chess Master 开局技巧");
        // The log is cleared so the wait below only matches the refresh request.
        sServer.clearRequestLog();
        articles.onPullDownToRefresh(null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The keyword must reach the server with its space intact, next to the articles
                // table flag.
                return sServer.getRequestLog().toString().contains("keywords=Chess Master&table_flag=articles");
            }
        });
        assertEquals("Chess Master 开局技巧", name(articles.getAdapter().getItem(0)));
    }
}
