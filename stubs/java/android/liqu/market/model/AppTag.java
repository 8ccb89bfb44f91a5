// Stand-in for the maker's shared model library: a tag and the URL of its app list.
package android.liqu.market.model;

import java.io.Serializable;

public class AppTag implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mId;
    public String mName;
    /** ...op=app_list&tag_id=<mId> */
    public String mUrl;
}
