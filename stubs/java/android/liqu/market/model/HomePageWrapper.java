// Stand-in for the maker's shared model library: the home page (op=homepage).
package android.liqu.market.model;

import java.util.List;

public class HomePageWrapper {

    public List<Banner> mBannerList;
    public List<App> mAppList;
}
