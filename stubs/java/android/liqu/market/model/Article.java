// Stand-in for the maker's shared model library: a related article (op=get_relate_articles).
package android.liqu.market.model;

public class Article {

    public String mArticleId;
    public String mArticleTitle;
}
