// Stand-in for the maker's shared model library: one page of an article list.
package android.liqucn.market.model;

import java.util.List;

public class ArticleListWrapper {

    public List<Article> mArticleList;
    /** Next page URL; empty at the end. */
    public String mMoreUrl;
}
