// Stand-in for the maker's shared market library: the "web suite" (PC-side management) server
// starter. Here it only logs the request.
package android.liqu.market.websuite;

import android.content.Context;
import android.util.Log;

public final class WebSuiteHelper {

    private WebSuiteHelper() {
    }

    public static void startWebSuiteServer(Context context) {
        Log.i("WebSuiteHelper", "startWebSuiteServer: " + context.getPackageName());
    }
}
