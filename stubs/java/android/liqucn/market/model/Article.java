// Stand-in for the maker's shared model library: an article row of an article list or search.
package android.liqucn.market.model;

import android.liqu.market.model.IItem;

import java.util.List;

public class Article implements IItem {

    private static final long serialVersionUID = 1L;

    public String mArticleId;
    public String mArticleTitle;
    /** Page URL; the id appears in it verbatim. */
    public String mURL;
    public String mPageView;
    public String mCommentcount;
    public String mArticleTime;
    public List<ArticleApp> mApps;
}
