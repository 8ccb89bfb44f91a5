// Stand-in for the Umeng share SDK: share() sends nothing; it logs and records what would be
// shared, readable through getLastShared().
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    /** What one share() would have sent. */
    public static class Shared {
        public final SHARE_MEDIA platform;
        public final String url;
        public final String title;

        public Shared(SHARE_MEDIA platform, String url, String title) {
            this.platform = platform;
            this.url = url;
            this.title = title;
        }
    }

    private static Shared sLastShared;

    private final Activity mActivity;
    private SHARE_MEDIA mPlatform;
    private UMWeb mWeb;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        mWeb = web;
        return this;
    }

    public void share() {
        // Umeng's share() sends the page and its thumbnail to the chosen platform; this stub keeps
        // only platform, URL and title.
        Shared shared = new Shared(mPlatform, mWeb == null ? null : mWeb.toUrl(),
                mWeb == null ? null : mWeb.getTitle());
        synchronized (ShareAction.class) {
            sLastShared = shared;
        }
        Log.i("ShareAction", mActivity.getClass().getSimpleName() + " share to " + shared.platform
                + ": " + shared.title + " " + shared.url);
    }

    public static synchronized Shared getLastShared() {
        return sLastShared;
    }
}
