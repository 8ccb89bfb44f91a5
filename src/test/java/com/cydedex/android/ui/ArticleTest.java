/*
 * Opens ArticleDetailActivity from search results and checks the WebView URL and page, the
 * night-mode colours, the injected image script, related articles, sharing, the image viewer and
 * the offline path. articleFromSearch types a keyword, runs the search and returns the Intent for
 * the first result. relatedOnceLoaded waits until a given article heads the related list. Shares
 * are read back through ShareAction.getLastShared, so the offline test compares the same object
 * before and after to show that nothing was shared.
 */
package com.cydedex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.Article;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.android.R;
import com.cydedex.android.ServerTestBase;
import com.cydedex.android.Settings;
import com.cydedex.android.ui.activity.ArticleDetailActivity;
import com.cydedex.android.ui.activity.SearchActivity;
import com.cydedex.android.ui.activity.ShowWebImageActivity;
import com.cydedex.android.ui.view.PullToRefreshListView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleTest extends ServerTestBase {

    private static Intent articleFromSearch(String keyword) throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_edit)).setText(keyword);
        search.findViewById(R.id.search_button).performClick();
        // Runs the work posted by the click on the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = ((PullToRefreshListView) search.findViewById(R.id.listView_article_list)).getRefreshableView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() > 0;
            }
        });
        // Clicks row 0 with a null view. The resulting Intent is taken from the search activity's
        // shadow.
        list.performItemClick(null, 0, 0);
        return shadowOf(search).getNextStartedActivity();
    }

    private static ListView relatedOnceLoaded(final ArticleDetailActivity activity, final String firstId) throws Exception {
        final ListView related = activity.findViewById(R.id.relate_articles);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Checks the first item's id and not just a count. After a reload, a list still
                // showing the previous article cannot pass.
                return related.getCount() > 0 && firstId.equals(((Article) related.getItemAtPosition(0)).mArticleId);
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_relate_title).getVisibility());
        return related;
    }

    private static String lastUrl(ArticleDetailActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.article_web)).getLastLoadedUrl();
    }

    @Test
    public void articleLoadsInNightModeListsRelatedSharesAndOpensImages() throws Exception {
        Settings.getInstance(RuntimeEnvironment.getApplication()).setNightMode(true);
        final ArticleDetailActivity activity = Robolectric
                .buildActivity(ArticleDetailActivity.class, articleFromSearch("天气")).setup().get();
        WebView web = activity.findViewById(R.id.article_web);
        String url = lastUrl(activity);
        // Night mode adds bgcolor and fontcolor to the URL. The page is then fetched to confirm
        // that those colours were applied.
        assertTrue(url, url.contains("/article/show.php?id=5101&t=") && url.endsWith("&bgcolor=1b1f28&fontcolor=a3a3b6"));
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("background:#1b1f28;color:#a3a3b6") && page.contains("晴空天气上手"));

        // Calling onLoadResource by hand must make the client load a javascript: URL that wires up
        // imagelistener.openImage.
        shadowOf(web).getWebViewClient().onLoadResource(web, url);
        assertTrue(lastUrl(activity).startsWith("javascript:") && lastUrl(activity).contains("imagelistener.openImage"));
        relatedOnceLoaded(activity, "5103");

        // The click is repeated on every poll until a popup window appears.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                activity.findViewById(R.id.title_share_button).performClick();
                return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.share_qq).performClick();
        assertEquals(SHARE_MEDIA.QQ, ShareAction.getLastShared().platform);
        activity.findViewById(R.id.article_detail_weixin).performClick();
        ShareAction.Shared shared = ShareAction.getLastShared();
        assertEquals(SHARE_MEDIA.WEIXIN, shared.platform);
        // The shared URL is the loaded URL cut off before &t=, e.g. ...show.php?id=5101&t=...
        // becomes ...show.php?id=5101.
        assertEquals(url.substring(0, url.indexOf("&t=")), shared.url);
        assertEquals("晴空天气上手：三个隐藏功能", shared.title);

        // 照 imageload.js: 页面里全部图片地址以空格连接, 再加上点中那张的位置
        Matcher m = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page);
        // Each address is added with a leading space, and trim() below removes the first one.
        String images = "";
        while (m.find()) {
            images += " " + m.group(1);
        }
        ((ArticleDetailActivity.JSObject) shadowOf(web).getJavascriptInterface("imagelistener")).openImage(images.trim(), 1);
        ShowWebImageActivity viewer = Robolectric
                .buildActivity(ShowWebImageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.web_image_pager)).getCurrentItem());
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.web_image_index)).getText().toString());
    }

    @Test
    public void relatedArticleReloadsInPlaceAndNoNetworkLoadsNothing() throws Exception {
        Intent intent = articleFromSearch("晴空");
        ArticleDetailActivity activity = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        // Clicking related article 5103 reloads the same activity. Its related list must then
        // start with 5101.
        relatedOnceLoaded(activity, "5103").performItemClick(null, 0, 0);
        assertTrue(lastUrl(activity), lastUrl(activity).contains("show.php?id=5103&t="));
        assertEquals("手机清理大师：释放存储空间的五个方法",
                ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        relatedOnceLoaded(activity, "5101");

        // With no active network, a new activity must load no URL, show the error view and hide
        // the loading view. Neither share button may open a popup or record a share.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final ArticleDetailActivity offline = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        assertNull(lastUrl(offline));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return offline.findViewById(R.id.fullscreen_error_root).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, offline.findViewById(R.id.fullscreen_loading_root).getVisibility());
        ShareAction.Shared before = ShareAction.getLastShared();
        offline.findViewById(R.id.title_share_button).performClick();
        offline.findViewById(R.id.article_detail_qq).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertSame(before, ShareAction.getLastShared());
    }
}
