// Stand-in for the maker's shared model library: a home page banner picture.
package android.liqu.market.model;

import java.io.File;

public class Banner implements IItem {

    private static final long serialVersionUID = 1L;

    public String mImageUrl;
    public transient File mIconFile;
}
