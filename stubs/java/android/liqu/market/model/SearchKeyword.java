// Stand-in for the maker's shared model library: a hot search keyword.
package android.liqu.market.model;

public class SearchKeyword {

    public String mText;
}
