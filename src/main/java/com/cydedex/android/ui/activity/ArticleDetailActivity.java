/*
 * Shows one article in a WebView together with a list of related articles and share buttons.
 * onCreate reads the article id, URL and title from the launch Intent. setupViews then wires the
 * views, and setupData starts the page load and registers two cache requests whose results arrive
 * in one shared listener: the detail result builds the share object and the related result fills
 * the list. Picking a related article rewrites articleUrl, articleId and articleTitle in place and
 * runs setupViews and setupData again through getRelateArticle, so the same activity shows the
 * next article. Page scripts call back through the JSObject bridge to open tapped images.
 */
package com.cydedex.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.Article;
import android.liqu.market.model.RelateArticleWrapper;
import android.liqucn.market.model.ArticleComment;
import android.liqucn.market.model.ArticleDetail;
import android.liqucn.util.NetworkUtil;
import android.liqucn.util.StringUtil;
import android.liqucn.util.ViewUtil;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydedex.android.R;
import com.cydedex.android.Settings;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.api.ApiResponse;
import com.cydedex.android.cache.OnCacheListener;
import com.cydedex.android.cache.RequestInfo;
import com.cydedex.android.cache.exception.CacheException;
import com.cydedex.android.ui.adapter.ArticleRelateArticleListAdapter;
import com.cydedex.android.ui.popup.UMengShare;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"SetJavaScriptEnabled", "InflateParams", "ShowToast", "JavascriptInterface"})
public class ArticleDetailActivity extends BaseListActivity implements View.OnClickListener {

    // Both requests registered in setupData report to the same mOnCacheListener, which uses these
    // ids to tell the responses apart.
    private static final int REQUEST_ID_ARTICLEDETAIL = 1;
    private static final int REQUEST_ID_ARTICLE_RELATE = 2;
    private static final int REQUEST_ID_ARTICLE_UP = 3;

    private LocalBroadcastManager mLocalBroadcastManager;

    private ArticleDetail articleDetail;
    private ArticleComment articleComment;

    private WebView mWebView;
    private String mMoreUrl;

    public List mArticleList;
    protected ArticleRelateArticleListAdapter mAdapter;

    private TextView mWeixin, mWchat, mQzone;
    private UMengShare mShare;

    private TextView[] relatetxt = new TextView[3];
    private LinearLayout relatetxt_title;
    private ListView relate_articles;

    // onCreate overwrites these initial values with the Intent extras before setupViews or
    // setupData runs. articleUrl must contain articleId as literal text, because switching
    // articles swaps the id inside the URL with String.replace.
    private String articleId = "30368";
    private String articleUrl = "30368";
    private String articleTitle = "";

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    // The three extra keys written here must match the ones onCreate reads back.
    public static void launch(Context context, String articleid, String articleUrl, String articleTitle) {
        Intent intent = new Intent(context, ArticleDetailActivity.class);
        intent.putExtra("articleid", articleid);
        intent.putExtra("articleUrl", articleUrl);
        intent.putExtra("articleTitle", articleTitle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        articleId = getIntent().getStringExtra("articleid");
        articleUrl = getIntent().getStringExtra("articleUrl");
        articleTitle = getIntent().getStringExtra("articleTitle");
        // In night mode two colour query parameters are appended with '&', so the launching URL is
        // expected to already carry a query string.
        if (Settings.getInstance(this).isNightMode())
            articleUrl = articleUrl + "&bgcolor=1b1f28&fontcolor=a3a3b6";
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        setContentView(R.layout.activity_articledetail);
        setupViews();
        setupData();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        getActivityHelper().setTitleBarBackButton();
        getActivityHelper().setTitleBarSearchButton();
        if(!StringUtil.isEmpty(articleTitle)){
            getActivityHelper().setTitleBarTitle(articleTitle);
        }else{
            getActivityHelper().setTitleBarTitle("文章详情");
        }
        getActivityHelper().setTitleBarShareButton(mShareClickListener);
        mWebView = findViewById(R.id.article_web);
        mWebView.setFocusable(false);

        mWeixin = findViewById(R.id.article_detail_weixin);
        mWchat = findViewById(R.id.article_detail_wchat);
        mQzone = findViewById(R.id.article_detail_qq);
        relatetxt_title = findViewById(R.id.txt_relate_title);

        relate_articles = findViewById(R.id.relate_articles);

        // A new list and adapter replace the old ones on each run, so the related list starts
        // empty until the related-article response refills it.
        mArticleList = new ArrayList();
        mAdapter = new ArticleRelateArticleListAdapter(this, mArticleList);
        relate_articles.setAdapter(mAdapter);
        relate_articles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Article article = (Article) parent.getAdapter().getItem(position);

                // The old id must be swapped out of the URL before articleId is overwritten.
                // String.replace changes every occurrence, so a URL ending in "id=30368" with a
                // picked id of "41000" ends in "id=41000".
                articleUrl = articleUrl.replace(articleId, article.mArticleId);
                articleId = article.mArticleId;
                articleTitle = article.mArticleTitle;
                Log.e("articleUrl", "" + articleUrl);
                Log.e("articleId", "" + articleId);
                getRelateArticle();
            }
        });

        // 分享
        mWchat.setOnClickListener(this);
        mWeixin.setOnClickListener(this);
        mQzone.setOnClickListener(this);
    }

    @Override
    protected void setupData() {
        super.setupData();
        if (!StringUtil.isNotEmpty(mMoreUrl)) {
            setHeadView();
            RequestInfo articleDetailRequestInfo = ApiRequest
                    .getArticleDetailRequest(this.getApplicationContext(), articleId);
            getCacheManager().register(REQUEST_ID_ARTICLEDETAIL,
                    articleDetailRequestInfo, mOnCacheListener);
            RequestInfo relateArticleRequestInfo = ApiRequest.getRelateArticle(articleId);
            getCacheManager().register(REQUEST_ID_ARTICLE_RELATE, relateArticleRequestInfo, mOnCacheListener);
        }
    }

    // Gives the ListView a fixed height that fits every row by measuring each adapter row with
    // unspecified constraints and summing the heights. For example, rows measuring 120, 140 and
    // 120 pixels give a height of 380. It is called again after each refill so the height follows
    // the new row count.
    private void setListViewHeight(ListAdapter listAdapter, ListView listView) {
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams(); params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = totalHeight ;
        listView.setLayoutParams(params);
    }

    /******* 点击事件分享接口 */
    private View.OnClickListener mShareClickListener = new View.OnClickListener() {
        // The share dialog opens only after the detail response has built mShare; until then the
        // tap does nothing.
        public void onClick(View v) {
            if (mShare != null && articleDetail != null)
                mShare.showShare();
        }
    };

    OnCacheListener mOnCacheListener = new OnCacheListener() {
        @Override
        public void onCacheSuccess(int requestId, RequestInfo requestInfo,
                                   Object data) {
            // A null parse result shows the data-error view. Otherwise the share target is built
            // from the article's share URI and title, which makes the title-bar share button and
            // the three share TextViews work.
            if (requestId == REQUEST_ID_ARTICLEDETAIL) {
                articleDetail = ApiResponse.getArticleDetail((String) data);
                if (articleDetail == null) {
                    changeDataErrorViewState(false);
                } else {
                    UMWeb web = new UMWeb(articleDetail.mArticleInfo.mShareUri);
                    web.setTitle(articleDetail.mArticleInfo.mArticleInfoTitle);
                    mShare = new UMengShare(ArticleDetailActivity.this, web);
                    mShare.setShareImage(ArticleDetailActivity.this,
                            R.drawable.ic_share);
                }
            } else if (requestId == REQUEST_ID_ARTICLE_RELATE) {
                // A null or empty result leaves the current list untouched. A non-empty one
                // replaces its contents, shows the section title and resizes the ListView.
                RelateArticleWrapper articleList = ApiResponse.getRelateArticleList((String) data);
                if (articleList == null) {
                    return;
                } else {
                    if (articleList.mRelateArticles != null && articleList.mRelateArticles.size() > 0) {
                        ViewUtil.setViewVisibility(relatetxt_title, View.VISIBLE);
                        mArticleList.clear();
                        mArticleList.addAll(articleList.mRelateArticles);
                        mAdapter.notifyDataSetChanged();
                        setListViewHeight(mAdapter, relate_articles);
                    }
                }
            }
        }

        @Override
        public void onCacheFailed(int requestId, RequestInfo requestInfo,
                                  CacheException cacheException) {
            // Only a failed detail request changes the view; a failed related request leaves the
            // list as it is.
            if (requestId == REQUEST_ID_ARTICLEDETAIL) {
                changeErrorViewState(false);
            }
        }
    };

    private void setHeadView() {
        // JavaScript must be on for the injected image script and the imagelistener bridge.
        // Network images stay blocked until onPageFinished lifts the block, so the text renders
        // first.
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkImage(true);

        mWebView.setBackgroundResource(R.color.transparent);

        // Page scripts reach JSObject.openImage through the name "imagelistener".
        mWebView.addJavascriptInterface(new JSObject(this), "imagelistener");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links on the article URL's own host stay in the WebView (false lets it load
                // them). Any other URL is handed to an external app; if no app can open it, the
                // exception is only printed, and returning true still stops the WebView from
                // navigating.
                if (isArticleHost(url)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                addImageClickListener();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                settings.setBlockNetworkImage(false);
                changeLoadingViewState(true);
            }
        });

        // Without a network the URL is never loaded, and the loading view gets false instead.
        if (NetworkUtil.isNetworkAvailable(getApplicationContext()))
            mWebView.loadUrl(articleUrl);
        else
            changeLoadingViewState(false);
    }

    // The scheme must be http or https, and hosts are compared ignoring case. An https link whose
    // host differs from the article URL's host only in letter case counts as the same host, while
    // a mailto link or a URL with no host never does.
    private boolean isArticleHost(String url) {
        if (url == null || articleUrl == null)
            return false;
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(articleUrl);
        String scheme = target.getScheme();
        String host = target.getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(base.getHost());
    }

    // Shows at most three titles from the detail response, one per relatetxt slot; the break skips
    // entries past the third.
    private void setRelateData() {
        if (articleDetail.mRelateAticles.size() > 0)
            ViewUtil.setViewVisibility(relatetxt_title, View.VISIBLE);
        for (int i = 0; i < articleDetail.mRelateAticles.size(); i++) {
            if (i >= relatetxt.length)
                break;
            ViewUtil.setViewVisibility(relatetxt[i], View.VISIBLE);
            ViewUtil.setText(relatetxt[i], articleDetail.mRelateAticles.get(i).mArticleInfoTitle);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_relate_fi:
                articleUrl = articleUrl.replace(articleId, articleDetail.mRelateAticles.get(0).mArticleInfoIndexId);
                articleId = articleDetail.mRelateAticles.get(0).mArticleInfoIndexId;
                articleTitle = articleDetail.mRelateAticles.get(0).mArticleInfoTitle;
                Log.e("articleUrl", "" + articleUrl);
                Log.e("articleId", "" + articleId);
                getRelateArticle();
                break;
            case R.id.txt_relate_tw:
                articleUrl = articleUrl.replace(articleId, articleDetail.mRelateAticles.get(1).mArticleInfoIndexId);
                articleId = articleDetail.mRelateAticles.get(1).mArticleInfoIndexId;
                articleTitle = articleDetail.mRelateAticles.get(1).mArticleInfoTitle;
                Log.e("articleUrl", "" + articleUrl);
                Log.e("articleId", "" + articleId);
                getRelateArticle();
                break;
            case R.id.txt_relate_th:
                articleUrl = articleUrl.replace(articleId, articleDetail.mRelateAticles.get(2).mArticleInfoIndexId);
                articleId = articleDetail.mRelateAticles.get(2).mArticleInfoIndexId;
                articleTitle = articleDetail.mRelateAticles.get(2).mArticleInfoTitle;
                Log.e("articleUrl", "" + articleUrl);
                Log.e("articleId", "" + articleId);
                getRelateArticle();
                break;

            case R.id.article_detail_qq:
                if (mShare != null)
                    mShare.shareClick(SHARE_MEDIA.QQ);
                break;
            case R.id.article_detail_wchat:
                if (mShare != null)
                    mShare.shareClick(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.article_detail_weixin:
                if (mShare != null)
                    mShare.shareClick(SHARE_MEDIA.WEIXIN);
                break;
            default:
                break;
        }
    }

    // setupViews runs before setupData so the title and a fresh adapter are in place before the
    // new requests are registered. Clearing mMoreUrl lets setupData's guard pass.
    private void getRelateArticle() {
        setupViews();
        mMoreUrl = "";

        setupData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void addImageClickListener() {
        // The asset text is passed to loadUrl as a URL. An unreadable asset yields "", and then
        // nothing is loaded.
        String jsString = getFromAssets("imageload.js");
        if (!TextUtils.isEmpty(jsString))
            mWebView.loadUrl(jsString);
    }

    // Reads the whole asset and joins its lines without newline characters. Any exception is
    // printed and "" is returned.
    private String getFromAssets(String fileName) {
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources()
                    .getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            String Result = "";
            while ((line = bufReader.readLine()) != null)
                Result += line;
            bufReader.close();
            return Result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public class JSObject {
        private Context context;

        public JSObject(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void openImage(String imageUrls, int position) {
            Intent intent = new Intent();
            intent.putExtra("image_urls", imageUrls);
            intent.putExtra("position", position);
            intent.setClass(context, ShowWebImageActivity.class);
            context.startActivity(intent);
        }
    }
}
