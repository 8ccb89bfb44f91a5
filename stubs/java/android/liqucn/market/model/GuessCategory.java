// Stand-in for the maker's shared model library: suggested apps and tags (op=guess_like, all_tag).
package android.liqucn.market.model;

import android.liqu.market.model.App;
import android.liqu.market.model.AppTag;

import java.util.List;

public class GuessCategory {

    public List<App> mAppList;
    public List<AppTag> mTagList;
}
