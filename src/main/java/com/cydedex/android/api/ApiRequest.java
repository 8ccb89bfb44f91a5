/*
 * Static factories that each build one RequestInfo describing a call to the app server: its URL,
 * form parameters and cache settings. Most builders that send parameters stamp them with "t", the
 * current millis doubled. Most also add "cert_key", an md5Hex of the raw millis joined with the
 * request's key value. Some also add "api_sig", a digest of a fixed prefix plus that value. Paged
 * lists take a nextUrl; when it is non-empty, it is used as the request URL. Builders that submit
 * user content first clear the shared CoreConstants.POSTIP and attach the stored user_id.
 */
package com.cydedex.android.api;

import android.content.Context;
import android.liqucn.CoreConstants;
import android.liqucn.util.DeviceUtil;
import android.liqucn.util.PreferenceManager;
import android.liqucn.util.StringUtil;
import android.liqucn.util.codec.MD5;
import android.net.Uri;

import com.cydedex.android.MarketApplication;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.ResMethod;
import com.cydedex.android.cache.ResType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class ApiRequest {

    /**
     * Unlike most builders here, this one and getCategoryRequest set no expiry or cache flags, so
     * they keep whatever RequestInfo defaults to.
     */
    public static RequestInfo getHomePageRequest() {
        RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=homepage");
        return request;
    }

	/**
	 * 猜你喜欢
	 * 
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getSuggestLikeRequest() {
		RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=guess_like").setExpires(-3).setUseCache(false);
		return request;
	}

	/**
	 * 服务端所有的tag
	 * 
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getAllTagsRequest() {
		RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=all_tag").setExpires(-3).setUseCache(false);
		return request;
	}

	/**
	 * 搜索接口
	 * @param keyword 关键词
	 * @param nextUrl 分页
	 * @param table_flag 返回是否过滤 ‘qg_11’
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getSearchRequest(String keyword, String nextUrl, String table_flag) {
        // The first page is built with parameters. A later page reuses the server-supplied nextUrl
        // as is, with no parameters and default cache settings.
        if (StringUtil.isEmpty(nextUrl)) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("keywords", keyword));
            params.add(new BasicNameValuePair("table_flag", table_flag));
            // The same time value must feed both "t" (doubled) and cert_key (raw). Reading the
            // clock twice could make the two disagree.
            long time = System.currentTimeMillis();
            params.add(new BasicNameValuePair("t", String.valueOf(time * 2)));
            // time + keyword is string concatenation. For time 1000 and keyword "qq", the hashed
            // text is "1000qq". A null keyword becomes the text "null".
            params.add(new BasicNameValuePair("cert_key", getCertKey(String.valueOf(time + keyword))));
            RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=app_search").setParams(params).setExpires(-3).setUseCache(false);
            return request;
        } else {
            return new RequestInfo(ResType.api, nextUrl);
        }
    }

	public static RequestInfo getClientUpdateRequest() 
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The package name is that of the running application, taken from the MarketApplication
		// singleton.
		params.add(new BasicNameValuePair("package", MarketApplication.getInstance().getPackageName()));
		RequestInfo request =
			new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=check_update_self")
            .setParams(params).setExpires(-3).setUseCache(false);
		return request;
	}
	
	public static RequestInfo getPatchListRequest(String sApps)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apps_package_info", sApps));
		// api_sig and cert_key are both derived from the same sApps string, so the exact text sent
		// must also be the text signed.
		params.add(new BasicNameValuePair("api_sig", getApiSig(sApps)));
		long time = System.currentTimeMillis();
		params.add(new BasicNameValuePair("t", String.valueOf(time * 2)));
		params.add(new BasicNameValuePair("cert_key", getCertKey(String.valueOf(time + sApps))));
		// No expiry or cache flags are set here, while getAppUpdateListRequest sets an expiry of
		// -3 but leaves caching at its default.
		RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=increment_update").setParams(params);
		return request;
	}

	public static RequestInfo getAppUpdateListRequest(String apps) 
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apps_package", apps));
        params.add(new BasicNameValuePair("api_sig", getApiSig(apps)));
        long time = System.currentTimeMillis();
        params.add(new BasicNameValuePair("t", String.valueOf(time * 2)));
        params.add(new BasicNameValuePair("cert_key", getCertKey(String.valueOf(time + apps))));
        RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=app_update").setParams(params).setExpires(-3);
        return request;
	}

    public static RequestInfo getCategoryRequest() {
        RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=category");
        return request;
    }

    public static RequestInfo getZhuanTiDetailRequest(String indexId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("index_id", String.valueOf(indexId)));
        long time = System.currentTimeMillis();
        params.add(new BasicNameValuePair("t", String.valueOf(time * 2)));
        params.add(new BasicNameValuePair("cert_key", getCertKey(String.valueOf(time + indexId))));
        RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=zhuanti_info").setParams(params);
        return request;
    }

	/**
	 * App详情信息
	 * @param context
	 * @param index_id app的id
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getAppDetailRequest(Context context, long index_id) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("index_id", String.valueOf(index_id)));
        params.add(new BasicNameValuePair("api_sig", getApiSig(String.valueOf(index_id))));
        long time = System.currentTimeMillis();
        params.add(new BasicNameValuePair("t", String.valueOf(time * 2)));
        // Here a long is joined to a String, so the result is concatenation, not addition. For
        // time 1000 and id 42, cert_key hashes "100042", matching the String-based overloads.
        params.add(new BasicNameValuePair("cert_key", getCertKey(time + String.valueOf(index_id))));
        RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=app_info").setParams(params);
        return request;
	}

	/**
	 * app详情信息
	 * @param context
	 * @param packageName 包名
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getAppDetailRequest(Context context, String packageName) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("package", packageName));
        params.add(new BasicNameValuePair("api_sig", getApiSig(packageName)));
        long time = System.currentTimeMillis();
        params.add(new BasicNameValuePair("t", String.valueOf(time * 2)));
        params.add(new BasicNameValuePair("cert_key", getCertKey(String.valueOf(time + packageName))));
        RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=app_info").setParams(params);
        return request;
	}

	/**
	 * App详情里面的资讯
	 * @param index_id app的id
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getRelateArticle(String index_id) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("index_id", String.valueOf(index_id)));
		long time = System.currentTimeMillis();
		params.add(new BasicNameValuePair("t", String.valueOf(time * 2)));
		params.add(new BasicNameValuePair("cert_key", getCertKey(String.valueOf(time + index_id))));
		RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=get_relate_articles").setParams(params);
		return request;
	}

	/**
	 * App详情里面的推荐
	 * @param index_id app的id
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getRelateApps(long index_id) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("index_id", String.valueOf(index_id)));
        long time = System.currentTimeMillis();
        params.add(new BasicNameValuePair("t", String.valueOf(time * 2)));
        params.add(new BasicNameValuePair("cert_key", getCertKey(time + String.valueOf(index_id))));
        RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=get_relate_apps").setParams(params);
        return request;
	}

	/**
     * 获取本地已安装的App信息的
     * @param inputPkgs 本地已安装的App包名列表
     * @param nextUrl   分页的url
     * @return 返回RequestInfo对象
     */
    public static RequestInfo getAppListByPackageRequest(List<String> inputPkgs, String nextUrl) {
        if (StringUtil.isNotEmpty(nextUrl)) {
            return new RequestInfo(ResType.api, nextUrl);
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Package names are sent as one comma-joined value; ["a.b", "c.d"] becomes "a.b,c.d".
            // No cert_key is added on this path.
            params.add(new BasicNameValuePair("package", StringUtil.join(inputPkgs, ",")));
            long time = System.currentTimeMillis();
            params.add(new BasicNameValuePair("t", String.valueOf(time * 2)));
            RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=app_info").setParams(params);
            return request;
        }
    }

    /**
     * @param context
     * @param article_id
     * @return 返回RequestInfo对象
     */
    public static RequestInfo getArticleDetailRequest(Context context, String article_id) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        long time = System.currentTimeMillis();
        params.add(new BasicNameValuePair("t", String.valueOf(time * 2)));
        params.add(new BasicNameValuePair("article_id", article_id));
        params.add(new BasicNameValuePair("cert_key", getCertKey(String.valueOf(time + article_id))));
        RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=article_info").setParams(params).setUseCache(false);
        return request;
    }

    /**
     * 全部分类里面app的列表
     * @param nodeids 分类列表的url
     * @param nextUrl 下一页的url
     * @return 返回RequestInfo对象
     */
    public static RequestInfo getAppListRequest(String nodeids, String nextUrl) {
        // "t" is added on every path. cert_key is then computed from values parsed out of
        // whichever URL the request will use.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        long time = System.currentTimeMillis();
        params.add(new BasicNameValuePair("t", String.valueOf(time * 2)));

        if (StringUtil.isNotEmpty(nextUrl)) {
            String cert_key = "";
            // For a paged search, the keyword is not read from nextUrl. It is read from the
            // first-page URL passed as nodeids, split on '&'. The first segment containing
            // "keywords" wins, because of the break. Its value is URL-decoded before hashing.
            if (nextUrl.contains("op=app_search")) {
                // the keyword is taken from the first url, not from nextUrl
                String[] urlQuery = nodeids.split("&");
                for (String s : urlQuery) {
                    if (s.contains("keywords")) {
                        String[] one = s.split("=");
                        cert_key = Uri.decode(one[1]);
                        break;
                    }
                }
                params.add(new BasicNameValuePair("cert_key", getCertKey(String.valueOf(time + cert_key))));
            } else {
                // Later matches overwrite earlier ones, since there is no break. Any segment
                // containing "page" that does not also contain "nodeid" sets page.
                String[] urlQuery = nextUrl.split("&");
                String page = "";
                for (String s : urlQuery) {
                    if (s.contains("nodeid")) {
                        String[] one = s.split("=");
                        cert_key = one[1];
                    } else if (s.contains("page")) {
                        String[] one = s.split("=");
                        page = one[1];
                    }
                }
                // For nextUrl "...&nodeid=7&page=3" at time 1000, the hashed text is "100073".
                params.add(new BasicNameValuePair("cert_key", getCertKey(String.valueOf(time + cert_key + page))));
            }
            return new RequestInfo(ResType.api, nextUrl).setParams(params);
        } else {
            String nodeid = "";
            // On the first page, nodeids is itself the request URL. Its last segment containing
            // "nodeid" supplies the value hashed with the time.
            String[] nodeidsQuery = nodeids.split("&");
            for (String s : nodeidsQuery) {
                if (s.contains("nodeid")) {
                    String[] one = s.split("=");
                    nodeid = one[1];
                }
            }
            params.add(new BasicNameValuePair("cert_key", getCertKey(String.valueOf(time + nodeid))));
            return new RequestInfo(ResType.api, nodeids).setParams(params);
        }
    }

	/**
	 * 活动列表
	 * @param url 活动的url
	 * @param nextUrl 分页的url
	 * @return 返回RequestInfo对象
	 */
    public static RequestInfo getArticleListRequest(String url,String nextUrl) {
        // Both the list URL and the paging URL get an expiry of -3. getAnswerListRequest follows
        // the same rule.
        if (StringUtil.isNotEmpty(nextUrl)) {
            return new RequestInfo(ResType.api, nextUrl).setExpires(-3);
        } else {
            return new RequestInfo(ResType.api,url).setExpires(-3);
        }
    }

	/**
	 * 提取配置
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getConfigRequest()
	{
        // The config request sets an expiry of -3 and never reads the cache, as do the guess-like,
        // tag and push requests.
        RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=get_extrac_config").setExpires(-3).setUseCache(false);
        return request;
	}

	/**
	 * 评论列表
	 * @param uri
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getCommentRequest(String uri)
	{
        // The comment list bypasses the cache but keeps the default expiry.
        RequestInfo request = new RequestInfo(ResType.api, uri).setUseCache(false);
        return request;
	}

	/**
	 * 评论 或提交
	 * @param context
	 * @param uri
	 * @param up 是否是赞
	 * @param text 评论的内容
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getCommentAddRequest(Context context, String uri, boolean up, String text)
	{
		// POSIP is reset before each submit-style request is built. The other builders that attach
		// user_id (reply, article comment, both "up" builders and getCommentDetail) do the same.
		CoreConstants.POSTIP = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The like flag is sent as "1" or "0". The text, the stored user_id (empty if none is
		// saved) and the device model travel with it.
		params.add(new BasicNameValuePair("Up", up ? "1" : "0"));
		params.add(new BasicNameValuePair("text", text));
		params.add(new BasicNameValuePair("user_id", PreferenceManager.getInstance(context).getSharedString("user_id", "")));
		params.add(new BasicNameValuePair("UserPhone", DeviceUtil.getDeviceModel()));
        // This builder explicitly requests POST. getReplyCommentRequest, getArticleCommentRequest
        // and getCommentUp set no method and keep RequestInfo's default.
        RequestInfo request = new RequestInfo(ResType.api, uri).setExpires(-3).setUseCache(false)
                                                               .setMethod(ResMethod.post)
                                                               .setParams(params);
        return request;
	}

	/**
	 * 回复评论
	 * @param context
	 * @param text 回复的内容
	 * @param table_flag ‘qg_11’
	 * @param index 回复的对象id
	 * @param comment_id 回复的评论的id
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getReplyCommentRequest(Context context, String text, String table_flag, String index, String comment_id)
	{
		CoreConstants.POSTIP = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("text", text));
		params.add(new BasicNameValuePair("table_flag", table_flag));
		params.add(new BasicNameValuePair("index", index));
		params.add(new BasicNameValuePair("comment_id", comment_id));
		params.add(new BasicNameValuePair("user_id", PreferenceManager.getInstance(context).getSharedString("user_id", "")));
        // Replies go to a fixed endpoint on the count server, whatever comment page they came
        // from. The target is identified by table_flag, index and comment_id.
        RequestInfo request = new RequestInfo(ResType.api, "http://count.appmarket.example/api/ajax.php?action=post&api=v7&type=comment_replys&from_type=liqumarket_android")
                                  .setExpires(-3).setUseCache(false)
                                  .setParams(params);
        return request;
	}

	/**
	 * 问答列表
	 * @param url url
	 * @param nextUrl 分页的url
	 * @return 返回RequestInfo对象
	 */
    public static RequestInfo getAnswerListRequest(String url, String nextUrl) {
        if (StringUtil.isNotEmpty(nextUrl)) {
            return new RequestInfo(ResType.api, nextUrl).setExpires(-3);
        } else {
            return new RequestInfo(ResType.api, url).setExpires(-3);
        }
    }

	/**
	 * 提交问答或评论
	 * @param context
	 * @param uri  url
	 * @param text 问答或评论的内容
	 * @param user_phone 用户的phone
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getArticleCommentRequest(Context context, String uri, String text, String user_phone)
	{
		CoreConstants.POSTIP = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("text", text));
		params.add(new BasicNameValuePair("user_phone",user_phone));
		params.add(new BasicNameValuePair("user_id", PreferenceManager.getInstance(context).getSharedString("user_id", "")));
        RequestInfo request = new RequestInfo(ResType.api, uri).setExpires(-3).setUseCache(false)
                                  .setParams(params);
        return request;
	}

	/**
	 * 资讯或评论点赞
	 * @param context
	 * @param article_id 资讯或评论的id
	 * @return 返回RequestInfo对象
	 */
    public static RequestInfo getArticleUp(Context context, String article_id) {
        CoreConstants.POSTIP = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("article_id", String.valueOf(article_id)));
        params.add(new BasicNameValuePair("user_id", PreferenceManager.getInstance(context).getSharedString("user_id", "")));
        // Article likes are sent as POST, unlike comment likes in getCommentUp.
        RequestInfo request = new RequestInfo(ResType.api, "http://count.appmarket.example/api/ajax.php?action=post&type=up_article")
                                  .setExpires(-3).setUseCache(false).setMethod(ResMethod.post)
                                  .setParams(params);
        return request;
    }

	/**
	 * 评论回复点赞
	 * @param context
	 * @param comment_id 评论的id
	 * @param table_flag qg_11
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getCommentUp(Context context, String comment_id, String table_flag)
	{
		CoreConstants.POSTIP = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("comment_id", comment_id));
		params.add(new BasicNameValuePair("table_flag", table_flag));
		params.add(new BasicNameValuePair("user_id", PreferenceManager.getInstance(context).getSharedString("user_id", "")));
        RequestInfo request = new RequestInfo(ResType.api, "http://count.appmarket.example/api/ajax.php?action=post&type=up_comment")
                                  .setExpires(-3).setUseCache(false)
                                  .setParams(params);
        return request;
	}

	/**
	 * 评论回复列表
	 * @param context
	 * @param comment_id 评论的详情
	 * @param table_flag qg_11
	 * @return 返回RequestInfo对象
	 */
	public static RequestInfo getCommentDetail(Context context, String comment_id, String table_flag)
	{
		CoreConstants.POSTIP = "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("comment_id", comment_id));
		params.add(new BasicNameValuePair("table_flag", table_flag));
		params.add(new BasicNameValuePair("user_id", PreferenceManager.getInstance(context).getSharedString("user_id", "")));
        // Fetching replies sends user_id and clears POSTIP like a submit does, but targets the
        // main app server.
        RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=comment_replys")
                                  .setExpires(-3).setUseCache(false)
                                  .setParams(params);
        return request;
	}

	/**
	 * 获取滚动消息
	 *
	 * @return 返回RequestInfo对象
	 */
    public static RequestInfo getPushRequest(int movement_id) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", "news"));
        // A movement_id of 0 or less is left out, so only type=news is sent.
        if (movement_id > 0) {
            params.add(new BasicNameValuePair("movement_id", String.valueOf(movement_id)));
        }
        RequestInfo request = new RequestInfo(ResType.api, "http://appserver.appmarket.example/request_v9.php?op=movement").setParams(params).setExpires(-3).setUseCache(false);
        return request;
    }
	
	/**
	 * 获取在线图片 
	 */
	public static RequestInfo getImageRequest(String uri)
	{
        // Images use ResType.image with auth level 0 and carry no signing parameters.
        RequestInfo request = new RequestInfo(ResType.image, uri).setAuthLevel(0);
        return request;
	}
	
	// -------------------------------------------------------------------

    private static String getApiSig(String ... values) {
        // The values are joined with no separator after the fixed prefix, so ("a", "b") and ("ab")
        // give the same signature.
        return MD5.md5Hex("API_SIG_SALT_" + StringUtil.join(values, ""));
    }

    private static String getCertKey(String ... values) {
        // Callers pass one pre-concatenated string, so the join here has a single element. The
        // digest covers time and key value with no separator.
        return MD5.md5Hex(StringUtil.join(values, ""));
    }
}
