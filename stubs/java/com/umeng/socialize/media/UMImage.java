// Stand-in for the Umeng share SDK: a share thumbnail taken from a drawable resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final int mResId;

    /**
     * The context is ignored here; the SDK's UMImage uses it to load the resource.
     */
    public UMImage(Context context, int resId) {
        mResId = resId;
    }
}
