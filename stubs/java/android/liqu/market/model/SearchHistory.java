// Stand-in for the maker's shared model library: a past search (local DB row).
package android.liqu.market.model;

public class SearchHistory {

    public long mId;
    public String mText;
    public long mTime;
}
