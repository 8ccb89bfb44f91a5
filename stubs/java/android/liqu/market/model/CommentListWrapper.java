// Stand-in for the maker's shared model library: one page of an app's comments.
package android.liqu.market.model;

import android.liqucn.market.model.ArticleComment;

import java.util.List;

public class CommentListWrapper {

    public List<ArticleComment> mCommentList;
    public String mMoreUrl;
}
