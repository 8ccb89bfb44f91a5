// Stand-in for the maker's shared model library: an app an article row shows by its icon.
package android.liqucn.market.model;

import java.io.Serializable;

public class ArticleApp implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mAppicon;
}
