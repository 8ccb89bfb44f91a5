// Stand-in for the maker's shared model library: a software or game category.
package android.liqu.market.model;

import java.util.ArrayList;

public class CategoryEntry implements IItem {

    private static final long serialVersionUID = 1L;

    public String mId;
    public String mName;
    public String mIconUrl;
    public int mAppCount;
    public ArrayList<AppTag> mArrTag;
}
