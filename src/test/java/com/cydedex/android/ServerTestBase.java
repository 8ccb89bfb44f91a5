package com.cydedex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydedex.android.server.MarketServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Starts the market server stand-in and points the app's HTTP at it through the proxy settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected static MarketServer sServer;

    @BeforeClass
    public static void startServer() {
        sServer = new MarketServer(0);
        sServer.start();
        // From here on, the app's HTTP requests reach sServer.
        sServer.useAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        // The proxy is cleared before the stop, so no request is sent to a stopped server.
        sServer.clearProxy();
        sServer.stop();
    }

    /**
     * Lets the replies that this test's screens still wait for arrive in this test: the cache
     * manager and the local broadcasts outlive it, and a late reply would reach the next test.
     */
    @After
    public void letLateRepliesArrive() throws Exception {
        // -1 forces at least one round.
        int seen = -1;
        // Stops only when a whole round of ten idles, about 300 ms, adds no request to the log.
        while (seen != sServer.getRequestLog().size()) {
            seen = sServer.getRequestLog().size();
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline; the final idle after success runs callbacks posted by the last
        // step.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // idle() runs only tasks already queued on the main looper; the sleep gives the server
            // and worker threads time to post more.
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
