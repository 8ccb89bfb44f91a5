package com.cydedex.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.cydedex.android.ServerTestBase;
import com.cydedex.android.api.ApiRequest;
import com.cydedex.android.cache.exception.CacheException;

import org.junit.Test;

import java.util.concurrent.Callable;

public class CacheManagerTest extends ServerTestBase {

    static class Listener implements OnCacheListener {
        Object mResult;
        CacheException mError;

        @Override
        public void onCacheSuccess(int requestId, RequestInfo info, Object result) {
            mResult = result;
        }

        @Override
        public void onCacheFailed(int requestId, RequestInfo info, CacheException e) {
            mError = e;
        }

        boolean done() {
            return mResult != null || mError != null;
        }
    }

    private Listener load(RequestInfo info) throws Exception {
        final Listener listener = new Listener();
        Context context = RuntimeEnvironment.getApplication();
        CacheManager.getInstance(context).register(1, info, listener);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listener.done();
            }
        });
        return listener;
    }

    private int requests(String op) {
        int n = 0;
        for (String line : sServer.getRequestLog()) {
            if (line.contains("op=" + op)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void requestReachesServerAndIsCachedWhileFresh() throws Exception {
        int before = requests("category");
        Listener first = load(ApiRequest.getCategoryRequest().setUseCache(false));
        assertTrue(String.valueOf(first.mResult), ((String) first.mResult).contains("mRj"));
        assertEquals(before + 1, requests("category"));

        Listener cached = load(ApiRequest.getCategoryRequest());
        assertEquals(first.mResult, cached.mResult);
        assertEquals(before + 1, requests("category"));
    }

    @Test
    public void errorPathsReportTheirCodes() throws Exception {
        String base = "http://appserver.appmarket.example";
        assertEquals(1010, load(ApiRequest.getAppDetailRequest(null, 999999L)).mError.getErrorCode());
        assertEquals(-1, load(new RequestInfo(ResType.api, base + "/missing.php")).mError.getErrorCode());
        assertEquals(-2, load(new RequestInfo(ResType.api, base + "/")).mError.getErrorCode());

        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        CacheException offline = load(ApiRequest.getCategoryRequest().setUseCache(false)).mError;
        assertNotNull(offline);
        assertEquals(-3, offline.getErrorCode());
    }

    @Test(expected = RuntimeException.class)
    public void registerSyncRefusesTheMainThread() {
        CacheManager.getInstance(RuntimeEnvironment.getApplication())
                .registerSync(1, ApiRequest.getCategoryRequest(), new Listener());
    }
}
