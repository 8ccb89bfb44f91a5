// Stand-in for the maker's shared model library: an article's detail (op=article_info).
package android.liqucn.market.model;

import android.liqu.market.model.App;

import java.util.List;

public class ArticleDetail {

    public ArticleInfo mArticleInfo;
    public List<ArticleInfo> mRelateAticles;
    public List<App> mRelateApps;
}
