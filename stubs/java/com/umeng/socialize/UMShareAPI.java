// Stand-in for the Umeng share SDK: the entry the activities hand their results to; it only logs.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UMShareAPI {

    private static UMShareAPI sInstance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    /**
     * Only logs, unlike the SDK, whose UMShareAPI passes the result on so the share callbacks
     * fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("UMShareAPI", "onActivityResult: " + requestCode + ", " + resultCode);
    }
}
