/*
 * Tests CacheManager against the test server. Fetches are counted through the server's request
 * log, and error outcomes are checked by code. Two tests hold an APK download half sent with a
 * CountDownLatch, so they can change the listener set while the request is still in flight. The
 * private mCacheNotes map is read by reflection to know when the worker has applied a register or
 * unregister.
 */
package com.cydedex.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CacheManagerTest extends ServerTestBase {

    /**
     * Keeps the last outcome of either callback; done() is true once any has arrived.
     */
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

    /**
     * Counts log lines mentioning op=<op>. The log spans the whole class, so each test compares
     * against a count taken first.
     */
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
        // With the cache bypassed, exactly one new category request must reach the server.
        Listener first = load(ApiRequest.getCategoryRequest().setUseCache(false));
        assertTrue(String.valueOf(first.mResult), ((String) first.mResult).contains("mRj"));
        assertEquals(before + 1, requests("category"));

        // The default request is served from the cache: same body, no extra request.
        Listener cached = load(ApiRequest.getCategoryRequest());
        assertEquals(first.mResult, cached.mResult);
        assertEquals(before + 1, requests("category"));
    }

    @Test
    public void errorPathsReportTheirCodes() throws Exception {
        String base = "http://appserver.appmarket.example";
        // Expected codes: 1010 for an unknown app id, -1 for a missing path, -2 for the bare root,
        // and -3 with no active network.
        assertEquals(1010, load(ApiRequest.getAppDetailRequest(null, 999999L)).mError.getErrorCode());
        assertEquals(-1, load(new RequestInfo(ResType.api, base + "/missing.php")).mError.getErrorCode());
        assertEquals(-2, load(new RequestInfo(ResType.api, base + "/")).mError.getErrorCode());

        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the manager treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        CacheException offline = load(ApiRequest.getCategoryRequest().setUseCache(false)).mError;
        assertNotNull(offline);
        assertEquals(-3, offline.getErrorCode());
    }

    /** An APK: the server holds it half sent until the gate opens. */
    private static RequestInfo heldApk() {
        // A file request with the cache off, so each registration downloads and stays open while
        // the server holds the body.
        return new RequestInfo(ResType.file, sServer.getHost() + "/apk/com.sample.cleaner_31.apk").setUseCache(false);
    }

    /** Waits until the manager holds count listeners for info (-1: none at all). */
    private static void waitForNotes(final RequestInfo info, final int count) throws Exception {
        // Maps each RequestInfo to its listener set inside the manager.
        final Field field = CacheManager.class.getDeclaredField("mCacheNotes");
        field.setAccessible(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Set<?> notes = ((Map<?, Set<?>>) field.get(CacheManager.getInstance(RuntimeEnvironment.getApplication()))).get(info);
                // A missing entry counts as -1, so waiting for -1 means the request has been
                // dropped entirely.
                return (notes == null ? -1 : notes.size()) == count;
            }
        });
    }

    @Test
    public void unregisteringOneListenerKeepsTheOthersOfTheRequest() throws Exception {
        CacheManager manager = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        CountDownLatch gate = new CountDownLatch(1);
        sServer.holdDownloads(gate);
        try {
            RequestInfo info = heldApk();
            Listener byId = new Listener(), byListener = new Listener();
            final Listener kept = new Listener();
            // Two listeners share request id 1 and a third uses id 2, all on the same request.
            manager.register(1, info, byId);
            manager.register(1, info, byListener);
            manager.register(2, info, kept);
            waitForNotes(info, 3);
            // Removes by id, request and listener, so the other id-1 listener stays.
            manager.unregister(1, info, byId, false);
            waitForNotes(info, 2);
            // Removes by listener alone.
            manager.unregister(byListener);
            waitForNotes(info, 1);
            // The gate opens only once kept is the sole listener; the two removed ones must never
            // hear back.
            gate.countDown();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return kept.done();
                }
            });
            assertNotNull(kept.mResult);
            assertFalse(byId.done() || byListener.done());
        } finally {
            // Clearing the hold stops later downloads from waiting on a gate nobody opens.
            sServer.holdDownloads(null);
        }
    }

    @Test
    public void listenerAddedWhileResultsGoOutGetsOne() throws Exception {
        CacheManager manager = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        final CountDownLatch gate = new CountDownLatch(1), delivered = new CountDownLatch(1);
        sServer.holdDownloads(gate);
        try {
            RequestInfo info = heldApk();
            Listener first = new Listener() {
                @Override
                public void onCacheSuccess(int requestId, RequestInfo info, Object result) {
                    super.onCacheSuccess(requestId, info, result);
                    delivered.countDown();
                }
            };
            // The worker hashes this listener while adding it to the request's set: the download
            // ends then, and the add goes on once the first result is out (or after 2 s, as a
            // download that waits for the add never gets it out).
            final Listener late = new Listener() {
                @Override
                public int hashCode() {
                    gate.countDown();
                    try {
                        delivered.await(2, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                    // A constant hash is enough; what matters is when hashCode runs.
                    return 0;
                }
            };
            manager.register(1, info, first);
            // late must be added only after first is already in the set.
            waitForNotes(info, 1);
            manager.register(1, info, late);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return late.done();
                }
            });
            // late still gets a result, even though it joined while results were going out.
            assertNotNull(late.mResult);
        } finally {
            sServer.holdDownloads(null);
        }
    }

    @Test(expected = RuntimeException.class)
    public void registerSyncRefusesTheMainThread() {
        // Robolectric runs tests on the main thread, so the synchronous call must throw.
        CacheManager.getInstance(RuntimeEnvironment.getApplication())
                .registerSync(1, ApiRequest.getCategoryRequest(), new Listener());
    }
}
