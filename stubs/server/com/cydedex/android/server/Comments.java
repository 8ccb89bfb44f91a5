// Test-side stand-in for the market server: comments, replies and likes, kept while it runs.
package com.cydedex.android.server;

import android.liqu.market.model.CommentListWrapper;
import android.liqucn.market.model.ArticleComment;
import android.liqucn.market.model.ArticleCommentList;
import android.liqucn.market.model.State;

import com.cydedex.android.server.MarketServer.ApiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.cydedex.android.server.MarketServer.param;

class Comments {

    private final Replies mReplies;
    private final Map<String, List<ArticleComment>> mComments = new HashMap<String, List<ArticleComment>>();
    private final Map<String, ArticleComment> mCommentById = new HashMap<String, ArticleComment>();
    private final Map<String, Integer> mLikes = new HashMap<String, Integer>();
    private int mNextCommentId = 1;

    Comments(Replies replies) {
        mReplies = replies;
    }

    /** count.*.example/api/ajax.php?action=post&type=... */
    Object count(String type, Map<String, List<String>> p) {
        synchronized (mComments) {
            if ("comment_replys".equals(type)) {
                ArticleComment comment = comment(param(p, "comment_id", ""));
                ArticleComment reply = newComment(param(p, "text", ""), param(p, "user_id", ""), null);
                comment.mReplyList.add(reply);
                return state(comment.mReplyList.size());
            } else if ("up_article".equals(type)) {
                String key = "article_" + param(p, "article_id", "");
                Integer likes = mLikes.get(key);
                mLikes.put(key, likes == null ? 1 : likes + 1);
                return state(mLikes.get(key));
            } else if ("up_comment".equals(type)) {
                ArticleComment comment = comment(param(p, "comment_id", ""));
                comment.mUpCount++;
                return state(comment.mUpCount);
            }
        }
        throw new ApiError(1001, "no interface " + type);
    }

    /** GET lists a thread's comments (newest first, paged); with a text (or Up=1) it adds one. */
    Object comments(String thread, Map<String, List<String>> p, int page, boolean answers) {
        synchronized (mComments) {
            List<ArticleComment> list = mComments.get(thread);
            if (list == null) {
                list = new ArrayList<ArticleComment>();
                mComments.put(thread, list);
            }
            String text = param(p, "text");
            boolean up = "1".equals(param(p, "Up"));
            if ((text != null && text.length() > 0) || up) {
                if (up) {
                    Integer likes = mLikes.get(thread);
                    mLikes.put(thread, likes == null ? 1 : likes + 1);
                }
                if (text != null && text.length() > 0) {
                    String phone = param(p, "UserPhone", param(p, "user_phone", ""));
                    list.add(0, newComment(text, param(p, "user_id", ""), phone));
                }
                return state(list.size());
            }
            String base = answers
                    ? mReplies.mHost + MarketServer.API + "?op=article_comments&article_id=" + thread.substring(8)
                    : mReplies.mHost + MarketServer.API + "?op=comments&index_id=" + thread.substring(4);
            if (answers) {
                ArticleCommentList result = new ArticleCommentList();
                result.mCommentList = mReplies.page(list, page);
                result.mMoreUrl = mReplies.nextUrl(base, page, list.size());
                return result;
            }
            CommentListWrapper result = new CommentListWrapper();
            result.mCommentList = mReplies.page(list, page);
            result.mMoreUrl = mReplies.nextUrl(base, page, list.size());
            return result;
        }
    }

    ArticleComment comment(String id) {
        synchronized (mComments) {
            ArticleComment comment = mCommentById.get(id);
            if (comment == null) {
                throw new ApiError(1003, "comment not exists");
            }
            return comment;
        }
    }

    private ArticleComment newComment(String text, String userId, String phone) {
        ArticleComment comment = new ArticleComment();
        comment.mCommentId = String.valueOf(mNextCommentId++);
        comment.mText = text;
        comment.mUserId = userId;
        comment.mUserPhone = phone;
        comment.mTime = System.currentTimeMillis();
        comment.mReplyList = new ArrayList<ArticleComment>();
        mCommentById.put(comment.mCommentId, comment);
        return comment;
    }

    private static State state(int count) {
        State state = new State();
        state.mStatus = 1;
        state.mMessage = "ok";
        state.mCount = count;
        return state;
    }
}
