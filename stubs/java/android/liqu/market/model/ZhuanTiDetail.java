// Stand-in for the maker's shared model library: a topic and its apps (op=zhuanti_info).
package android.liqu.market.model;

import java.util.List;

public class ZhuanTiDetail {

    public String mName;
    /** HTML. */
    public String mDescription;
    public List<App> mAppList;
}
