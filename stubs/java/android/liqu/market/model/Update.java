// Stand-in for the maker's shared model library: the client's own newest version (op=check_update_self).
package android.liqu.market.model;

public class Update {

    public int mVersionCode;
    public String mVersionName;
    /** HTML. */
    public String mMessage;
    public String mDownloadUrl;
    public boolean mForceUpdate;
}
