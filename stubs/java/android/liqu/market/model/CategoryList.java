// Stand-in for the maker's shared model library: all categories (op=category).
package android.liqu.market.model;

import java.util.List;

public class CategoryList {

    /** Software categories. */
    public List<CategoryEntry> mRj;
    /** Game categories. */
    public List<CategoryEntry> mDj;
}
