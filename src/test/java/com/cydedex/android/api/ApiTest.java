/*
 * Calls each market API request builder against the test server through CacheManager and checks
 * the parsed models. load registers a listener under request id 1 and spins the main looper until
 * a success or failure arrives; body, error and apps cast or parse that outcome. The first test
 * relies on call order, because its comment, reply and answer reads expect the posts made just
 * before them.
 */
package com.cydedex.android.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.liqu.market.model.App;
import android.liqu.market.model.AppDetail;
import android.liqu.market.model.AppListWrapper;
import android.liqucn.market.model.ArticleComment;

import org.robolectric.RuntimeEnvironment;

import com.cydedex.android.ServerTestBase;
import com.cydedex.android.cache.CacheManager;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.cache.impl.UrlTranslatorImpl;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class ApiTest extends ServerTestBase {

    /**
     * Base request URL, used to build the category, comment and answer list URLs handed to the
     * request builders.
     */
    private static final String API = "http://appserver.appmarket.example/request_v9.php";

    /**
     * The one-element array lets the anonymous listener hand its outcome back; either callback
     * fills it, so the wait ends on success or failure.
     */
    private Object load(RequestInfo info) throws Exception {
        final Object[] result = new Object[1];
        CacheManager.getInstance(RuntimeEnvironment.getApplication()).register(1, info, new OnCacheListener() {
            public void onCacheSuccess(int requestId, RequestInfo info, Object data) {
                result[0] = data;
            }

            public void onCacheFailed(int requestId, RequestInfo info, CacheException e) {
                result[0] = e;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    /**
     * API responses arrive as the raw String body, and parsing is left to ApiResponse.
     */
    private String body(RequestInfo info) throws Exception {
        return (String) load(info);
    }

    /**
     * Only for requests expected to fail; a success here throws ClassCastException.
     */
    private int error(RequestInfo info) throws Exception {
        return ((CacheException) load(info)).getErrorCode();
    }

    private AppListWrapper apps(RequestInfo info) throws Exception {
        return ApiResponse.getAppList(body(info));
    }

    private static List<String> names(List<App> apps) {
        List<String> names = new ArrayList<String>();
        for (App app : apps) {
            names.add(app.mName);
        }
        return names;
    }

    @Test
    public void eachApiCallGivesTheCatalogueModels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two apps per page: the category's three apps come back as two, then one more on the page
        // reached through mMoreUrl.
        sServer.setPageSize(2);
        assertEquals("系统工具", ApiResponse.getCategoryEntyList(body(ApiRequest.getCategoryRequest())).mRj.get(0).mName);
        String category = API + "?op=app_list&nodeid=102";
        // A null more-url asks for the first page.
        AppListWrapper first = apps(ApiRequest.getAppListRequest(category, null));
        assertEquals(Arrays.asList("晴空天气", "天气时钟"), names(first.mAppList));
        assertEquals("出行", first.mAppTagList.get(1).mName);
        AppListWrapper second = apps(ApiRequest.getAppListRequest(category, first.mMoreUrl));
        assertEquals(Arrays.asList("地铁出行"), names(second.mAppList));
        // An empty mMoreUrl marks the last page.
        assertEquals("", second.mMoreUrl);

        assertEquals(Arrays.asList("Chess Master 国际象棋", "中国象棋"),
                names(apps(ApiRequest.getSearchRequest("chess", null, "apps")).mAppList));
        // 1010 is the error code the test expects for a search with no hits.
        assertEquals(1010, error(ApiRequest.getSearchRequest("没有这个应用", null, "apps")));

        // Installed packages are given as name|versionCode pairs joined by commas; only one update
        // is reported, at version 31.
        List<App> updates = apps(ApiRequest.getAppUpdateListRequest("com.sample.cleaner|30,com.sample.guard|12")).mAppList;
        assertEquals(1, updates.size());
        assertEquals(31, updates.get(0).mVersionCode);

        AppDetail runner = ApiResponse.getAppDetail(body(ApiRequest.getAppDetailRequest(context, "com.sample.runner")));
        assertEquals("城市跑酷", runner.mName);
        assertEquals("动作冒险", runner.mCategory);
        assertEquals(3, runner.mScreenshotList.size());

        // the other calls, each read with its parser
        assertEquals(2, ApiResponse.getHomePage(body(ApiRequest.getHomePageRequest())).mBannerList.size());
        // getSuggestLikeRequest and getAllTagsRequest share the getGuessTags parser; one fills
        // mAppList, the other mTagList.
        assertEquals(6, ApiResponse.getGuessTags(body(ApiRequest.getSuggestLikeRequest())).mAppList.size());
        assertEquals(12, ApiResponse.getGuessTags(body(ApiRequest.getAllTagsRequest())).mTagList.size());
        assertEquals(4, ApiResponse.getZhuanTiDetail(body(ApiRequest.getZhuanTiDetailRequest("6001"))).mAppList.size());
        assertEquals(Arrays.asList("安全卫士", "文件管家"),
                names(ApiResponse.getRelateAppList(body(ApiRequest.getRelateApps(1001))).mRelateAppList));
        assertEquals("5103", ApiResponse.getRelateArticleList(body(ApiRequest.getRelateArticle("5101")))
                .mRelateArticles.get(0).mArticleId);
        assertEquals(3, ApiResponse.getArticleDetail(body(ApiRequest.getArticleDetailRequest(context, "5104")))
                .mRelateApps.size());
        assertEquals(1, ApiResponse.getClientUpdate(body(ApiRequest.getClientUpdateRequest())).mVersionCode);
        assertEquals("com.sample.cleaner", ApiResponse.getPatchList(body(ApiRequest.getPatchListRequest(
                "com.sample.cleaner|0|31|30,com.sample.guard|0|12|12"))).get(0).mPackageName);
        assertEquals(2, ApiResponse.getConfig(body(ApiRequest.getConfigRequest())).mBrowserDownPathList.size());
        assertEquals(2, ApiResponse.getPush(body(ApiRequest.getPushRequest(1))).mId);

        String comments = API + "?op=comments&index_id=1001";
        // Adds a comment, so the list read next has it first; its id then feeds the up-vote, reply
        // and detail calls.
        assertEquals(1, ApiResponse.getState(body(ApiRequest.getCommentAddRequest(context, comments, false, "好用"))).mCount);
        ArticleComment comment = ApiResponse.getCommentList(body(ApiRequest.getCommentRequest(comments))).mCommentList.get(0);
        assertEquals("好用", comment.mText);
        assertEquals(1, ApiResponse.getState(body(ApiRequest.getCommentUp(context, comment.mCommentId, "qg_11"))).mCount);
        // The reply's body is ignored; its effect shows up in the detail's reply list.
        body(ApiRequest.getReplyCommentRequest(context, "谢谢", "qg_11", "1001", comment.mCommentId));
        assertEquals("谢谢", ApiResponse.getCommentDetial(body(ApiRequest.getCommentDetail(context, comment.mCommentId,
                "qg_11"))).mReplyList.get(0).mText);
        assertEquals(1, ApiResponse.getState(body(ApiRequest.getArticleUp(context, "5101"))).mCount);
        String answers = API + "?op=article_comments&article_id=5101";
        // Same pattern for an article: post an answer, then read it back as the first entry in the
        // list.
        body(ApiRequest.getArticleCommentRequest(context, answers, "怎么设置提醒？", "phone"));
        assertEquals("怎么设置提醒？", ApiResponse.getArticleCommentList(body(ApiRequest.getAnswerListRequest(answers, null)))
                .mCommentList.get(0).mText);
    }

    @Test
    public void articleWithoutRelatedAppsIsRead() {
        // Only mArticleInfo is present, and parsing must not fail on the absent related-app list.
        assertEquals("无关应用", ApiResponse.getArticleDetail("{\"mArticleInfo\":{\"mArticleInfoTitle\":\"无关应用\"}}")
                .mArticleInfo.mArticleInfoTitle);
    }

    @Test
    public void requestsAreBuiltForAnAppWithoutMetaData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the manifest meta-data so the request builders see none.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = null;
        Field channel = UrlTranslatorImpl.class.getDeclaredField("mChannel");
        channel.setAccessible(true);
        // mChannel is static, since it is set with a null receiver; clearing it keeps a value from
        // earlier tests from being reused.
        channel.set(null, null);
        // setUseCache(false) forces a real request, so the URL is built with no meta-data.
        assertEquals("系统工具", ApiResponse.getCategoryEntyList(body(ApiRequest.getCategoryRequest().setUseCache(false)))
                .mRj.get(0).mName);
    }
}
