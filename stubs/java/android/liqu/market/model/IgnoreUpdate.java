// Stand-in for the maker's shared model library: an update the user chose to ignore (local DB row).
package android.liqu.market.model;

public class IgnoreUpdate {

    public String mPackageName;
    public int mVersionCode;
    public String mVersionName;
}
