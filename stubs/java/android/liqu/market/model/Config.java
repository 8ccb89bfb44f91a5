// Stand-in for the maker's shared model library: extra client config (op=get_extrac_config).
package android.liqu.market.model;

import java.util.ArrayList;

public class Config {

    /** Folders where browsers put their downloads. */
    public ArrayList<String> mBrowserDownPathList;
}
