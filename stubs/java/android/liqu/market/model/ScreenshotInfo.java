// Stand-in for the maker's shared model library: the pixel size of an app's screenshots.
package android.liqu.market.model;

import java.io.Serializable;

public class ScreenshotInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public int mWidth;
    public int mHeight;
}
