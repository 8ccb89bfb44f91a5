// Stand-in for the maker's shared model library: apps related to an app (op=get_relate_apps).
package android.liqu.market.model;

import java.util.List;

public class RelateAppWrapper {

    public List<App> mRelateAppList;
}
