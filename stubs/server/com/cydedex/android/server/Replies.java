// Test-side stand-in for the market server: the replies it computes from the catalogue (models as
// the app parses them, APK/patch/PNG bytes, article pages).
package com.cydedex.android.server;

import android.liqu.market.model.App;
import android.liqu.market.model.AppDetail;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.AppTag;
import android.liqu.market.model.Banner;
import android.liqu.market.model.CategoryEntry;
import android.liqu.market.model.CategoryList;
import android.liqu.market.model.Config;
import android.liqu.market.model.HomePageWrapper;
import android.liqu.market.model.Patch;
import android.liqu.market.model.Push;
import android.liqu.market.model.RelateAppWrapper;
import android.liqu.market.model.RelateArticleWrapper;
import android.liqu.market.model.ScreenshotInfo;
import android.liqu.market.model.Update;
import android.liqu.market.model.ZhuanTiDetail;
import android.liqucn.market.model.Article;
import android.liqucn.market.model.ArticleApp;
import android.liqucn.market.model.ArticleDetail;
import android.liqucn.market.model.ArticleInfo;
import android.liqucn.market.model.ArticleListWrapper;
import android.liqucn.market.model.GuessCategory;

import com.cydedex.android.server.Catalogue.AppEntry;
import com.cydedex.android.server.Catalogue.ArticleEntry;
import com.cydedex.android.server.Catalogue.Category;
import com.cydedex.android.server.Catalogue.Version;
import com.cydedex.android.server.MarketServer.ApiError;
import com.cydedex.android.server.MarketServer.Blob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Replies {

    private static final String API = MarketServer.API;

    final Catalogue mCatalogue = Catalogue.load();
    final String mHost = mCatalogue.host;
    /** Bytes are the same for every server in this JVM, and aapt is slow: made once. */
    private static final Map<String, byte[]> sBlobs = new ConcurrentHashMap<String, byte[]>();

    volatile int mPageSize = 20;
    volatile int mSelfVersionCode = mCatalogue.self.versionCode;
    volatile boolean mSelfForce = mCatalogue.self.force;

    // ------------------------------------------------------------------- app lists

    Object rankList(String orderby, int page) {
        String[] parts = orderby.split("_");
        if (parts.length != 2) {
            throw new ApiError(1003, "bad orderby " + orderby);
        }
        final boolean rise = "rise".equals(parts[1]);
        List<AppEntry> list = ofKind(parts[0]);
        Collections.sort(list, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a, AppEntry b) {
                if (rise && a.growth != b.growth) {
                    return b.growth - a.growth;
                }
                return Long.compare(b.downloads, a.downloads);
            }
        });
        AppListWrapper wrapper = appPage(list, page, mHost + API + "?op=bangdan_list&orderby=" + orderby);
        for (App app : wrapper.mAppList) {
            AppEntry e = mCatalogue.app(app.mId);
            app.mTop_data = rise ? "飙升" + e.growth + "%" : downloadLabel(e.downloads);
        }
        return wrapper;
    }

    Object appList(String nodeid, String tagId, int page) {
        List<AppEntry> list = new ArrayList<AppEntry>();
        String base;
        List<AppTag> tags = null;
        if (tagId != null) {
            for (AppEntry e : mCatalogue.apps) {
                if (e.tags.contains(tagId)) {
                    list.add(e);
                }
            }
            base = mHost + API + "?op=app_list&tag_id=" + tagId;
        } else {
            nodeid = nodeid == null ? "" : nodeid;
            if ("rj".equals(nodeid) || "yx".equals(nodeid) || "dj".equals(nodeid)) {
                list = ofKind(nodeid);
            } else {
                for (AppEntry e : mCatalogue.apps) {
                    if (e.category.equals(nodeid)) {
                        list.add(e);
                    }
                }
                Category category = mCatalogue.category(nodeid);
                if (category != null && page == 1) {
                    tags = tags(category.tags);
                }
            }
            base = mHost + API + "?op=app_list&nodeid=" + nodeid;
        }
        AppListWrapper wrapper = appPage(list, page, base);
        wrapper.mAppTagList = tags;
        return wrapper;
    }

    /** rj: software; yx and dj: games. */
    private List<AppEntry> ofKind(String kind) {
        String k = "rj".equals(kind) ? "rj" : "yx";
        List<AppEntry> list = new ArrayList<AppEntry>();
        for (AppEntry e : mCatalogue.apps) {
            if (e.kind.equals(k)) {
                list.add(e);
            }
        }
        return list;
    }

    private AppListWrapper appPage(List<AppEntry> all, int page, String base) {
        AppListWrapper wrapper = new AppListWrapper();
        wrapper.mAppList = new ArrayList<App>();
        for (AppEntry e : page(all, page)) {
            wrapper.mAppList.add(app(e));
        }
        wrapper.mMoreUrl = nextUrl(base, page, all.size());
        return wrapper;
    }

    <T> List<T> page(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * mPageSize);
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + mPageSize)));
    }

    String nextUrl(String base, int page, int total) {
        return page * mPageSize < total ? base + "&page=" + (page + 1) : "";
    }

    Object categories() {
        CategoryList list = new CategoryList();
        list.mRj = new ArrayList<CategoryEntry>();
        list.mDj = new ArrayList<CategoryEntry>();
        for (Category c : mCatalogue.categories) {
            CategoryEntry entry = new CategoryEntry();
            entry.mId = c.id;
            entry.mName = c.name;
            entry.mIconUrl = mHost + "/icon/cat_" + c.id + ".png";
            for (AppEntry e : mCatalogue.apps) {
                if (e.category.equals(c.id)) {
                    entry.mAppCount++;
                }
            }
            entry.mArrTag = tags(c.tags);
            ("rj".equals(c.kind) ? list.mRj : list.mDj).add(entry);
        }
        return list;
    }

    Object search(String keyword, String tableFlag, int page) {
        boolean articles = "articles".equals(tableFlag);
        String base = mHost + API + "?op=app_search&keywords=" + encode(keyword) + "&table_flag=" + tableFlag;
        String kw = keyword.toLowerCase(Locale.ROOT);
        if (kw.isEmpty()) {
            // a search without keyword (the result tabs send one when created): empty, of either kind
            Map<String, Object> empty = new LinkedHashMap<String, Object>();
            empty.put("mAppList", new ArrayList<App>());
            empty.put("mArticleList", new ArrayList<Article>());
            empty.put("mMoreUrl", "");
            return empty;
        }
        if (articles) {
            List<ArticleEntry> hits = new ArrayList<ArticleEntry>();
            for (ArticleEntry a : mCatalogue.articles) {
                if (a.title.toLowerCase(Locale.ROOT).contains(kw)) {
                    hits.add(a);
                }
            }
            if (hits.isEmpty()) {
                throw new ApiError(1010, "no article found");
            }
            return articlePage(hits, page, base);
        }
        List<AppEntry> hits = new ArrayList<AppEntry>();
        for (AppEntry e : mCatalogue.apps) {
            StringBuilder text = new StringBuilder(e.name).append('\n').append(e.summary);
            for (String tagId : e.tags) {
                text.append('\n').append(mCatalogue.tag(tagId).name);
            }
            if (text.toString().toLowerCase(Locale.ROOT).contains(kw)) {
                hits.add(e);
            }
        }
        if (hits.isEmpty()) {
            throw new ApiError(1010, "app not exists");
        }
        return appPage(hits, page, base);
    }

    Object relateApps(String indexId) {
        AppEntry self = appById(indexId);
        RelateAppWrapper wrapper = new RelateAppWrapper();
        wrapper.mRelateAppList = new ArrayList<App>();
        for (AppEntry e : mCatalogue.apps) {
            if (e != self && e.category.equals(self.category) && wrapper.mRelateAppList.size() < 8) {
                wrapper.mRelateAppList.add(app(e));
            }
        }
        return wrapper;
    }

    /** apps_package: "pkg|versionCode" pairs joined by ","; answers the apps the catalogue has newer. */
    Object updates(String appsPackage) {
        AppListWrapper wrapper = new AppListWrapper();
        wrapper.mAppList = new ArrayList<App>();
        wrapper.mMoreUrl = "";
        for (String item : appsPackage.split(",")) {
            String[] parts = item.split("\\|");
            AppEntry e = mCatalogue.app(parts[0].trim());
            if (e == null || parts.length < 2) {
                continue;
            }
            try {
                if (e.newest().code > Integer.parseInt(parts[1].trim())) {
                    wrapper.mAppList.add(app(e));
                }
            } catch (NumberFormatException ignored) {
                // not a version code: not an update
            }
        }
        return wrapper;
    }

    /** apps_package_info: "pkg|apkMd5|serverVersionCode|installedVersionCode" joined by ",". */
    Object patches(String info) throws Exception {
        List<Patch> list = new ArrayList<Patch>();
        for (String item : info.split(",")) {
            String[] parts = item.split("\\|");
            AppEntry e = parts.length < 4 ? null : mCatalogue.app(parts[0].trim());
            if (e == null || !parts[2].trim().equals(String.valueOf(e.newest().code))) {
                continue;
            }
            Version from = null;
            for (Version v : e.versions) {
                if (v != e.newest() && (parts[3].trim().equals(String.valueOf(v.code))
                        || parts[1].trim().equalsIgnoreCase(Blobs.md5(apk(e.pkg, v.code))))) {
                    from = v;
                }
            }
            if (from == null) {
                continue;
            }
            byte[] newApk = apk(e.pkg, e.newest().code);
            Patch patch = new Patch();
            patch.mPackageName = e.pkg;
            patch.mVersionCode = e.newest().code;
            patch.mDownUrl = mHost + "/patch/" + e.pkg + "_" + from.code + "_" + e.newest().code + ".patch";
            patch.mSize = patch(e.pkg, from.code, e.newest().code).length;
            patch.mNewSize = newApk.length;
            patch.mMd5 = Blobs.md5(newApk);
            list.add(patch);
        }
        return list;
    }

    Object selfUpdate() {
        Update update = new Update();
        update.mVersionCode = mSelfVersionCode;
        update.mVersionName = mSelfVersionCode + ".0";
        update.mMessage = mCatalogue.self.message;
        update.mDownloadUrl = mHost + "/apk/" + mCatalogue.self.pkg + "_" + mSelfVersionCode + ".apk";
        update.mForceUpdate = mSelfForce;
        return update;
    }

    Object homePage() {
        HomePageWrapper wrapper = new HomePageWrapper();
        wrapper.mBannerList = new ArrayList<Banner>();
        for (Catalogue.Topic t : mCatalogue.topics) {
            Banner banner = new Banner();
            banner.mImageUrl = mHost + "/banner/" + t.id + ".png";
            wrapper.mBannerList.add(banner);
        }
        wrapper.mAppList = byDownloads(10);
        return wrapper;
    }

    Object guessLike() {
        GuessCategory guess = new GuessCategory();
        guess.mAppList = byDownloads(6);
        guess.mTagList = new ArrayList<AppTag>();
        return guess;
    }

    Object allTags() {
        GuessCategory guess = new GuessCategory();
        guess.mAppList = new ArrayList<App>();
        guess.mTagList = new ArrayList<AppTag>();
        for (Catalogue.Tag t : mCatalogue.tags) {
            guess.mTagList.add(tag(t));
        }
        return guess;
    }

    private List<App> byDownloads(int max) {
        List<AppEntry> list = new ArrayList<AppEntry>(mCatalogue.apps);
        Collections.sort(list, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a, AppEntry b) {
                return Long.compare(b.downloads, a.downloads);
            }
        });
        List<App> apps = new ArrayList<App>();
        for (AppEntry e : list.subList(0, Math.min(max, list.size()))) {
            apps.add(app(e));
        }
        return apps;
    }

    Object topic(String id) {
        Catalogue.Topic t = mCatalogue.topic(id);
        if (t == null) {
            throw new ApiError(1010, "topic not exists");
        }
        ZhuanTiDetail detail = new ZhuanTiDetail();
        detail.mName = t.name;
        detail.mDescription = t.description;
        detail.mAppList = apps(t.apps);
        return detail;
    }

    Config config() {
        Config config = new Config();
        config.mBrowserDownPathList = mCatalogue.browserDownPaths;
        return config;
    }

    Object push(int movementId) {
        Push newest = null;
        for (Push push : mCatalogue.pushes) {
            if (push.mId > movementId && (newest == null || push.mId > newest.mId)) {
                newest = push;
            }
        }
        if (newest == null) {
            throw new ApiError(1010, "no new message");
        }
        return newest;
    }

    // ------------------------------------------------------------------- one app

    Object appInfo(String indexId, String packages) {
        AppEntry e = null;
        if (indexId != null) {
            e = appById(indexId);
        } else if (packages != null) {
            for (String pkg : packages.split(",")) {
                e = mCatalogue.app(pkg.trim());
                if (e != null) {
                    break;
                }
            }
        }
        if (e == null) {
            throw new ApiError(1010, "app not exists");
        }
        AppDetail detail = new AppDetail();
        fill(detail, e);
        Category category = mCatalogue.category(e.category);
        detail.mCategory = category.name;
        detail.mDescription = e.description;
        detail.mUpdateFeature = e.newest().feature;
        detail.mScreenshotList = new ArrayList<String>();
        for (int i = 1; i <= e.screenshots; i++) {
            detail.mScreenshotList.add(mHost + "/shot/" + e.id + "_" + i + ".png");
        }
        detail.mScreenshotInfo = new ScreenshotInfo();
        detail.mScreenshotInfo.mWidth = e.landscape ? 480 : 270;
        detail.mScreenshotInfo.mHeight = e.landscape ? 270 : 480;
        detail.mHotApps = new ArrayList<App>();
        for (App app : byDownloads(mCatalogue.apps.size())) {
            if (app.mId != e.id && mCatalogue.app(app.mId).kind.equals(e.kind) && detail.mHotApps.size() < 6) {
                detail.mHotApps.add(app);
            }
        }
        detail.mDeveloper = e.developer;
        detail.mAnalyticsRequestUrl = mHost + "/analytics.php?type=app_info&index_id=" + e.id;
        return detail;
    }

    private AppEntry appById(String id) {
        AppEntry e = null;
        try {
            e = mCatalogue.app(Long.parseLong(id.trim()));
        } catch (NumberFormatException ignored) {
            // not an id
        }
        if (e == null) {
            throw new ApiError(1010, "app not exists");
        }
        return e;
    }

    private App app(AppEntry e) {
        App app = new App();
        fill(app, e);
        return app;
    }

    private List<App> apps(List<Long> ids) {
        List<App> apps = new ArrayList<App>();
        for (Long id : ids) {
            apps.add(app(mCatalogue.app(id)));
        }
        return apps;
    }

    private void fill(App app, AppEntry e) {
        Version v = e.newest();
        byte[] apk = apk(e.pkg, v.code);
        app.mId = e.id;
        app.mName = e.name;
        app.mPackageName = e.pkg;
        app.mVersionCode = v.code;
        app.mVersionName = v.name;
        app.mIconUrl = mHost + "/icon/" + e.id + ".png";
        app.mDownloadUrl = mHost + "/apk/" + e.pkg + "_" + v.code + ".apk";
        app.mSize = apk.length;
        app.mAppSizeText = String.format(Locale.ROOT, "%.2fKB", apk.length / 1024.0);
        app.mDate = e.date;
        app.mDownloadNumLabel = downloadLabel(e.downloads);
        app.mIsGuanfang = e.official;
        app.mIsWangyou = e.online;
        app.mHot = e.hot;
        app.mSummary = e.summary;
        app.mTags = tags(e.tags);
        app.mType = 0;
    }

    private static String downloadLabel(long downloads) {
        if (downloads >= 10000) {
            return String.format(Locale.ROOT, "%.1f万次下载", downloads / 10000.0);
        }
        return downloads + "次下载";
    }

    private ArrayList<AppTag> tags(List<String> ids) {
        ArrayList<AppTag> tags = new ArrayList<AppTag>();
        for (String id : ids) {
            tags.add(tag(mCatalogue.tag(id)));
        }
        return tags;
    }

    private AppTag tag(Catalogue.Tag t) {
        AppTag tag = new AppTag();
        tag.mId = t.id;
        tag.mName = t.name;
        tag.mUrl = mHost + API + "?op=app_list&tag_id=" + t.id;
        return tag;
    }

    // ------------------------------------------------------------------- articles

    Object articleList(int page) {
        List<ArticleEntry> list = new ArrayList<ArticleEntry>(mCatalogue.articles);
        Collections.sort(list, new Comparator<ArticleEntry>() {
            @Override
            public int compare(ArticleEntry a, ArticleEntry b) {
                return b.time.compareTo(a.time);
            }
        });
        return articlePage(list, page, mHost + API + "?op=article_list");
    }

    private ArticleListWrapper articlePage(List<ArticleEntry> all, int page, String base) {
        ArticleListWrapper wrapper = new ArticleListWrapper();
        wrapper.mArticleList = new ArrayList<Article>();
        for (ArticleEntry a : page(all, page)) {
            Article article = new Article();
            article.mArticleId = a.id;
            article.mArticleTitle = a.title;
            article.mURL = articleUrl(a.id);
            article.mPageView = a.views;
            article.mCommentcount = a.comments;
            article.mArticleTime = a.time;
            article.mApps = new ArrayList<ArticleApp>();
            for (Long id : a.apps) {
                ArticleApp app = new ArticleApp();
                app.mAppicon = mHost + "/icon/" + id + ".png";
                article.mApps.add(app);
            }
            wrapper.mArticleList.add(article);
        }
        wrapper.mMoreUrl = nextUrl(base, page, all.size());
        return wrapper;
    }

    private String articleUrl(String id) {
        return mHost + "/article/show.php?id=" + id;
    }

    private ArticleEntry article(String id) {
        ArticleEntry a = mCatalogue.article(id.trim());
        if (a == null) {
            throw new ApiError(1010, "article not exists");
        }
        return a;
    }

    private ArticleInfo articleInfo(ArticleEntry a) {
        ArticleInfo info = new ArticleInfo();
        info.mArticleInfoIndexId = a.id;
        info.mArticleInfoTitle = a.title;
        info.mShareUri = articleUrl(a.id);
        return info;
    }

    Object articleDetail(String id) {
        ArticleEntry a = article(id);
        ArticleDetail detail = new ArticleDetail();
        detail.mArticleInfo = articleInfo(a);
        detail.mRelateAticles = new ArrayList<ArticleInfo>();
        for (ArticleEntry other : related(a)) {
            detail.mRelateAticles.add(articleInfo(other));
        }
        detail.mRelateApps = apps(a.apps);
        return detail;
    }

    /** index_id is an article id (articles sharing an app or keyword) or an app id (its articles). */
    Object relateArticles(String indexId) {
        List<ArticleEntry> list;
        ArticleEntry a = mCatalogue.article(indexId.trim());
        if (a != null) {
            list = related(a);
        } else {
            AppEntry e = appById(indexId);
            list = new ArrayList<ArticleEntry>();
            for (ArticleEntry other : mCatalogue.articles) {
                if (other.apps.contains(e.id)) {
                    list.add(other);
                }
            }
        }
        RelateArticleWrapper wrapper = new RelateArticleWrapper();
        wrapper.mRelateArticles = new ArrayList<android.liqu.market.model.Article>();
        for (ArticleEntry other : list) {
            android.liqu.market.model.Article article = new android.liqu.market.model.Article();
            article.mArticleId = other.id;
            article.mArticleTitle = other.title;
            wrapper.mRelateArticles.add(article);
        }
        return wrapper;
    }

    private List<ArticleEntry> related(ArticleEntry a) {
        List<ArticleEntry> list = new ArrayList<ArticleEntry>();
        for (ArticleEntry other : mCatalogue.articles) {
            if (other == a) {
                continue;
            }
            boolean shared = !Collections.disjoint(other.apps, a.apps)
                    || !Collections.disjoint(other.keywords, a.keywords);
            if (shared) {
                list.add(other);
            }
        }
        return list;
    }

    /** The page an article's mURL opens in the WebView; it holds the article id and its pictures. */
    Object articlePage(String id, String bg, String fg) {
        ArticleEntry a = mCatalogue.article(id);
        if (a == null) {
            return MarketServer.notFound();
        }
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(a.title).append("</h1>");
        body.append("<p class=\"meta\" data-article-id=\"").append(a.id).append("\">")
            .append(a.time).append(" · 文章 ").append(a.id).append("</p>");
        for (int i = 0; i < a.paragraphs.size(); i++) {
            body.append("<p>").append(a.paragraphs.get(i)).append("</p>");
            if (i < a.images) {
                body.append("<img src=\"").append(mHost).append("/shot/article_").append(a.id)
                    .append('_').append(i + 1).append(".png\"/>");
            }
        }
        for (int i = a.paragraphs.size(); i < a.images; i++) {
            body.append("<img src=\"").append(mHost).append("/shot/article_").append(a.id)
                .append('_').append(i + 1).append(".png\"/>");
        }
        return MarketServer.html(200, "<style>body{background:#" + bg + ";color:#" + fg + "}img{max-width:100%}</style>"
                + body);
    }

    // ------------------------------------------------------------------- bytes

    /**
     * /apk/<package>_<versionCode>.apk, /patch/<package>_<fromVersionCode>_<toVersionCode>.patch and the data
     * package /data/<package>_<versionCode>.zip
     */
    Object download(String path) throws Exception {
        if (path.endsWith(".apk")) {
            String name = path.substring(5, path.length() - 4);
            int cut = name.lastIndexOf('_');
            byte[] apk = cut < 0 ? null : apk(name.substring(0, cut), Integer.parseInt(name.substring(cut + 1)));
            return apk == null ? MarketServer.notFound() : new Blob(200, "application/vnd.android.package-archive", apk);
        } else if (path.endsWith(".patch")) {
            String[] parts = path.substring(7, path.length() - 6).split("_");
            byte[] patch = parts.length != 3 ? null
                    : patch(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            return patch == null ? MarketServer.notFound() : new Blob(200, "application/octet-stream", patch);
        } else if (path.startsWith("/data/") && path.endsWith(".zip")) {
            // 数据包：APK 和它的数据文件
            String name = path.substring(6, path.length() - 4);
            int cut = name.lastIndexOf('_');
            byte[] apk = cut < 0 ? null : apk(name.substring(0, cut), Integer.parseInt(name.substring(cut + 1)));
            if (apk == null) {
                return MarketServer.notFound();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry("Android/obb/" + name.substring(0, cut) + "/main.obb"));
            zip.write(name.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(name + ".apk"));
            zip.write(apk);
            zip.close();
            return new Blob(200, "application/zip", bytes.toByteArray());
        }
        return MarketServer.notFound();
    }

    /** An APK of a catalogue package at one of its versions, or of this client at the offered version. */
    byte[] apk(String pkg, int versionCode) {
        String name;
        String label = pkg;
        AppEntry e = mCatalogue.app(pkg);
        if (e != null && e.version(versionCode) != null) {
            name = e.version(versionCode).name;
            label = e.name;
        } else if (mCatalogue.self.pkg.equals(pkg) && versionCode == mSelfVersionCode) {
            name = versionCode + ".0";
        } else {
            return null;
        }
        String key = "apk:" + pkg + "_" + versionCode;
        byte[] bytes = sBlobs.get(key);
        if (bytes == null) {
            try {
                bytes = Blobs.apk(pkg, versionCode, name, label);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            sBlobs.put(key, bytes);
        }
        return bytes;
    }

    private byte[] patch(String pkg, int from, int to) throws Exception {
        AppEntry e = mCatalogue.app(pkg);
        if (e == null || e.version(from) == null || e.version(to) == null || from >= to) {
            return null;
        }
        String key = "patch:" + pkg + "_" + from + "_" + to;
        byte[] bytes = sBlobs.get(key);
        if (bytes == null) {
            bytes = Blobs.patch(apk(pkg, from), apk(pkg, to));
            sBlobs.put(key, bytes);
        }
        return bytes;
    }

    byte[] png(String path, int width, int height) throws IOException {
        String key = "png:" + path;
        byte[] bytes = sBlobs.get(key);
        if (bytes == null) {
            bytes = Blobs.png(path, width, height);
            sBlobs.put(key, bytes);
        }
        return bytes;
    }

    /** /shot/<appId>_<n>.png in the app's orientation, /shot/article_<id>_<n>.png for article pictures. */
    Object screenshot(String path) throws IOException {
        String name = path.substring(6);
        int cut = name.indexOf('_');
        AppEntry e = null;
        try {
            e = mCatalogue.app(Long.parseLong(name.substring(0, Math.max(0, cut))));
        } catch (NumberFormatException ignored) {
            // an article picture
        }
        if (e != null && e.landscape) {
            return new Blob(200, "image/png", png(path, 480, 270));
        } else if (e != null) {
            return new Blob(200, "image/png", png(path, 270, 480));
        }
        return new Blob(200, "image/png", png(path, 320, 180));
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
