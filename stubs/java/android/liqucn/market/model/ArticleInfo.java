// Stand-in for the maker's shared model library: an article's id, title and share link.
package android.liqucn.market.model;

public class ArticleInfo {

    public String mArticleInfoIndexId;
    public String mArticleInfoTitle;
    public String mShareUri;
}
