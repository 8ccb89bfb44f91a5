// Stand-in for the maker's shared model library: a comment and its replies.
package android.liqucn.market.model;

import java.util.List;

public class ArticleComment {

    public String mCommentId;
    public String mText;
    public String mUserId;
    public String mUserPhone;
    public long mTime;
    public int mUpCount;
    public List<ArticleComment> mReplyList;
}
