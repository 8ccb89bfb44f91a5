// Stand-in for the maker's shared model library: one page of an article's comments (Q&A).
package android.liqucn.market.model;

import java.util.List;

public class ArticleCommentList {

    public List<ArticleComment> mCommentList;
    public String mMoreUrl;
}
