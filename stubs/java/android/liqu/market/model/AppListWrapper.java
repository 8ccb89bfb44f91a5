// Stand-in for the maker's shared model library: one page of an app list.
package android.liqu.market.model;

import java.util.List;

public class AppListWrapper {

    public List<App> mAppList;
    /** Next page URL; empty at the end. */
    public String mMoreUrl;
    public List<AppTag> mAppTagList;
}
