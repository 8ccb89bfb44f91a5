// Stand-in for the maker's shared model library: the detail page of an app (op=app_info).
package android.liqu.market.model;

import java.util.List;

public class AppDetail extends App {

    private static final long serialVersionUID = 1L;

    public String mCategory;
    /** HTML. */
    public String mDescription;
    /** HTML. */
    public String mUpdateFeature;
    public List<String> mScreenshotList;
    public ScreenshotInfo mScreenshotInfo;
    public List<App> mHotApps;
    public String mDeveloper;
    public String mAnalyticsRequestUrl;
}
