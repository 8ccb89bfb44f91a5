// Stand-in for the maker's shared model library: a push message (op=movement).
package android.liqu.market.model;

public class Push {

    public int mId;
    public String mTitle;
    public String mText;
    public String mUrl;
}
