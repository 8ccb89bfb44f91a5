// Stand-in for the Umeng share SDK: a web page to share (url, title, thumbnail).
package com.umeng.socialize.media;

/**
 * Has no setDescription, which the SDK's UMWeb offers.
 */
public class UMWeb {

    private final String mUrl;
    private String mTitle;
    private UMImage mThumb;

    public UMWeb(String url) {
        mUrl = url;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public String toUrl() {
        return mUrl;
    }

    public void setThumb(UMImage thumb) {
        mThumb = thumb;
    }
}
