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

import java.util.concurrent.Callable;

public class SearchTest extends ServerTestBase {

    private SearchActivity mActivity;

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
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForCount(final ArrayAdapter adapter, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() == count;
            }
        });
    }

    private String history(int i) {
        return ((SearchHistory) hot().getAdapter().getItem(i)).mText;
    }

    @Test
    public void searchListsAppsAndArticlesAndOpensAnArticle() throws Exception {
        sServer.setPageSize(1);
        open();
        search("天气");
        assertEquals(View.GONE, hot().getView().getVisibility());
        AppListFragment apps = tab(AppListFragment.class);
        ArticleListFragment articles = tab(ArticleListFragment.class);
        waitForCount(apps.getAdapter(), 2);
        waitForCount(articles.getAdapter(), 1);
        sServer.setPageSize(20);
        assertEquals("晴空天气", ((App) apps.getAdapter().getItem(0)).mName);
        assertEquals("天气时钟", ((App) apps.getAdapter().getItem(1)).mName);
        assertEquals("晴空天气上手：三个隐藏功能", ((Article) articles.getAdapter().getItem(0)).mArticleTitle);

        ListView list = ((PullToRefreshListView) articles.getView()
                .findViewById(R.id.listView_article_list)).getRefreshableView();
        list.performItemClick(null, 0, 0);
        assertEquals(ArticleDetailActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        mActivity.onBackPressed();
        assertEquals(View.VISIBLE, hot().getView().getVisibility());
        open();
        waitForCount(hot().getAdapter(), 1);
        assertEquals("天气", history(0));
    }

    @Test
    public void noHitShowsEmptyViewAndHistoryKeepsNewestFirstUntilCleared() throws Exception {
        open();
        search("天气");
        search("nothing-here");
        final SearchResultFragment result = result();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result.getEmptyView().getVisibility() == View.VISIBLE;
            }
        });
        search("天气");

        open();
        waitForCount(hot().getAdapter(), 2);
        assertEquals("天气", history(0));
        assertEquals("nothing-here", history(1));
        View clear = hot().getView().findViewById(R.id.clear_hack);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        waitForCount(hot().getAdapter(), 0);
        assertEquals(View.GONE, clear.getVisibility());
    }
}
