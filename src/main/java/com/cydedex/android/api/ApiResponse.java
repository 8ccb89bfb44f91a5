/*
 * Turns raw JSON response strings into model objects through JsonUtil, with one static parser per
 * response type and no shared state, so the methods can be called in any order. A failed parse is
 * logged with the raw text and comes back as a null result rather than an exception. Several
 * parsers (home page, ZhuanTiDetail, app list, article list, guess tags) retry once after deleting
 * every `,""` sequence from the text. Results that carry apps pass through processApp, which fills
 * each app's mSizeText from mSize, and patch lists get both size texts from
 * FileUtil.formatFileSize.
 */
package com.cydedex.android.api;

import android.liqu.market.model.App;
import android.liqu.market.model.AppDetail;
import android.liqu.market.model.AppListWrapper;
import android.liqu.market.model.CategoryList;
import android.liqu.market.model.CommentListWrapper;
import android.liqu.market.model.Config;
import android.liqu.market.model.HomePageWrapper;
import android.liqu.market.model.Patch;
import android.liqu.market.model.Push;
import android.liqu.market.model.RelateAppWrapper;
import android.liqu.market.model.RelateArticleWrapper;
import android.liqu.market.model.States;
import android.liqu.market.model.Update;
import android.liqu.market.model.ZhuanTiDetail;
import android.liqucn.market.model.ArticleComment;
import android.liqucn.market.model.ArticleCommentList;
import android.liqucn.market.model.ArticleDetail;
import android.liqucn.market.model.ArticleListWrapper;
import android.liqucn.market.model.GuessCategory;
import android.liqucn.market.model.State;
import android.liqucn.util.FileUtil;
import android.liqucn.util.JsonUtil;
import android.liqucn.util.LQLog;

import com.google.gson.reflect.TypeToken;
import com.cydedex.android.util.FileSizeUtil;

import java.util.ArrayList;
import java.util.List;

public final class ApiResponse {
    /**
     * The raw text is tried first, and the stripped text only if that throws. If the retry also
     * fails, its stack trace is printed and null is returned. Only Exceptions are caught, so an
     * Error still reaches the caller.
     */
    public static HomePageWrapper getHomePage(String response) {
        HomePageWrapper wrapper = null;

        try {
            wrapper = JsonUtil.fromJson(response, HomePageWrapper.class);
        } catch (Exception e) {
            LQLog.logW("解析出错，抛出异常");
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            try {
                // replaceAll treats `,""` as a regex with no special characters, so it removes
                // every literal comma followed by two quotes. For example, `["a","",""]` becomes
                // `["a"]`.
                wrapper = JsonUtil.fromJson(response.replaceAll(",\"\"", ""), HomePageWrapper.class);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return wrapper;
    }

    /**
     * Any exception in the try, whether from parsing or from processing mAppList, sends control to
     * the catch, which parses the stripped text and processes its app list again. If that retry
     * throws too, wrapper keeps whatever was last assigned, so a non-null object can still be
     * returned.
     */
    public static ZhuanTiDetail getZhuanTiDetail(String response) {
        ZhuanTiDetail wrapper = null;

        try {
            wrapper = JsonUtil.fromJson(response.replaceAll(",\"\"", ""), ZhuanTiDetail.class);
            wrapper = JsonUtil.fromJson(response, ZhuanTiDetail.class);
            // processCpAppList needs a non-null mAppList. A response without that list throws
            // NullPointerException here, which is handled like a parse failure.
            processCpAppList(wrapper.mAppList);
        } catch (Exception e) {
            LQLog.logW("解析出错，抛出异常");
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            try {
                wrapper = JsonUtil.fromJson(response.replaceAll(",\"\"", ""), ZhuanTiDetail.class);
                processCpAppList(wrapper.mAppList);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return wrapper;
    }

    /**
     * The anonymous TypeToken subclass carries the generic type ArrayList<String> to the parser,
     * which a plain class literal cannot express. Any Throwable, Errors included, yields null.
     */
    public static List<String> getSearchSuggestList(String response) {
        try {
            return JsonUtil.fromJsonToList(response, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    public static CategoryList getCategoryEntyList(String response) {
        try {
            CategoryList list = JsonUtil.fromJson(response, CategoryList.class);
            return list;
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    /**
     * This follows the same flow as getZhuanTiDetail, but processAppList tolerates a null wrapper
     * or a null mAppList. A response with no app list therefore stays on the first path instead of
     * falling into the retry.
     */
    public static AppListWrapper getAppList(String response) {
        AppListWrapper wrapper = null;

        try {
            wrapper = JsonUtil.fromJson(response.replaceAll(",\"\"", ""), AppListWrapper.class);
            wrapper = JsonUtil.fromJson(response, AppListWrapper.class);
            processAppList(wrapper);
        } catch (Exception e) {
            LQLog.logW("解析出错，抛出异常");
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            try {
                wrapper = JsonUtil.fromJson(response.replaceAll(",\"\"", ""), AppListWrapper.class);
                processAppList(wrapper);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return wrapper;
    }

    /**
     * No post-processing is done here. The only extra step is the retry with the stripped text
     * when the first parse throws.
     */
    public static ArticleListWrapper getArticleList(String response) {
        ArticleListWrapper articleList = null;

        try {
            articleList = JsonUtil.fromJson(response, ArticleListWrapper.class);
        } catch (Exception e) {
            LQLog.logW("解析出错，抛出异常");
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            try {
                articleList = JsonUtil.fromJson(response.replaceAll(",\"\"", ""), ArticleListWrapper.class);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return articleList;
    }

    /**
     * This is the null-safe entry point: a missing wrapper or list leaves the result untouched
     * instead of throwing.
     */
    private static void processAppList(AppListWrapper wrapper) {
        if (wrapper == null || wrapper.mAppList == null) {
            return;
        }

        for (App app : wrapper.mAppList) {
            processApp(app);
        }
    }

    /**
     * The list itself is not null-checked, so callers either guard it (getArticleDetail) or rely
     * on their catch block. Null elements are skipped by processApp.
     */
    private static void processCpAppList(List<App> list) {
        for (App app : list) {
            processApp(app);
        }
    }

    private static void processApp(App app) {
        if (app == null) {
            return;
        }

        // The assignment is unconditional, so any mSizeText that came from the JSON is replaced by
        // text computed from the numeric mSize.
        app.mSizeText = FileSizeUtil.FormetFileSize(app.mSize);
    }

    /**
     * AppDetail goes through processApp, so it gets the same size text as list entries. A null
     * parse result is ignored by processApp and returned as null.
     */
    public static AppDetail getAppDetail(String response) {
        try {
            AppDetail appDetail = JsonUtil.fromJson(response, AppDetail.class);
            processApp(appDetail);
            return appDetail;
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    /**
     * A null parse result throws NullPointerException at the mRelateApps check, and the catch
     * turns that into a null return.
     */
    public static ArticleDetail getArticleDetail(String response) {
        try {
            ArticleDetail articleDetail = JsonUtil.fromJson(response, ArticleDetail.class);
            // An article with no related apps keeps a null mRelateApps.
            if (articleDetail.mRelateApps != null) {
                processCpAppList(articleDetail.mRelateApps);
            }
            return articleDetail;
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    /**
     * This and the following single-type parsers up to getClientUpdate share one shape. Each
     * parses once, with no retry and no post-processing, and returns null on any Throwable.
     */
    public static ArticleCommentList getArticleCommentList(String response) {
        try {
            ArticleCommentList commentList = JsonUtil.fromJson(response, ArticleCommentList.class);

            return commentList;
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    public static ArticleComment getCommentDetial(String response) {
        try {
            ArticleComment comment = JsonUtil.fromJson(response, ArticleComment.class);

            return comment;
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    public static CommentListWrapper getCommentList(String response) {
        try {
            CommentListWrapper wrapper = JsonUtil.fromJson(response, CommentListWrapper.class);

            return wrapper;
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    public static RelateArticleWrapper getRelateArticleList(String response) {
        try {
            RelateArticleWrapper wrapper = JsonUtil.fromJson(response, RelateArticleWrapper.class);

            return wrapper;
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    public static RelateAppWrapper getRelateAppList(String response) {
        try {
            RelateAppWrapper wrapper = JsonUtil.fromJson(response, RelateAppWrapper.class);

            return wrapper;
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    public static States getStates(String response) {
        try {
            States states = JsonUtil.fromJson(response, States.class);

            return states;
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    public static State getState(String response) {
        try {
            State state = JsonUtil.fromJson(response, State.class);

            return state;
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    public static Update getClientUpdate(String response) {
        try {
            Update update = JsonUtil.fromJson(response, Update.class);

            return update;
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The outer catch takes any Throwable, while the retry catches only Exception. An Error thrown
     * by the stripped parse therefore propagates to the caller.
     */
    public static GuessCategory getGuessTags(String response) {
        GuessCategory guessCategory = null;
        try {
            guessCategory = JsonUtil.fromJson(response, GuessCategory.class);
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
            try {
                guessCategory = JsonUtil.fromJson(response.replaceAll(",\"\"", ""), GuessCategory.class);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return guessCategory;
    }

    /**
     * The list is assigned before the size texts are computed. If formatting throws (for example
     * on a null element), the catch logs it and the partly processed list is still returned, with
     * some mNewSizeText and mSizeText fields left unset.
     */
    public static List<Patch> getPatchList(String response) {
        List<Patch> patchs = null;
        try {
            patchs = JsonUtil.fromJsonToList(response, new TypeToken<ArrayList<Patch>>() {
            }.getType());
            if (patchs != null) {
                for (Patch patch : patchs) {
                    patch.mNewSizeText = FileUtil.formatFileSize(patch.mNewSize);
                    patch.mSizeText = FileUtil.formatFileSize(patch.mSize);
                }
            }
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
        }
        return patchs;
    }

    /**
     * There is no retry with stripped text here. The field starts as null, so a failed parse
     * returns null.
     */
    public static Push getPush(String response) {
        Push push = null;

        try {
            push = JsonUtil.fromJson(response, Push.class);
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
        }

        return push;
    }

    /**
     * This follows the same shape as getPush: one parse attempt, with null returned when it
     * throws.
     */
    public static Config getConfig(String response) {
        Config config = null;

        try {
            config = JsonUtil.fromJson(response, Config.class);
        } catch (Throwable e) {
            LQLog.logW("parse json error:" + response);
            LQLog.logE(e.getMessage(), e);
        }

        return config;
    }
}
