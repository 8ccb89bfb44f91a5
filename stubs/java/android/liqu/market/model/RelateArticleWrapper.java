// Stand-in for the maker's shared model library: related articles (op=get_relate_articles).
package android.liqu.market.model;

import java.util.List;

public class RelateArticleWrapper {

    public List<Article> mRelateArticles;
}
