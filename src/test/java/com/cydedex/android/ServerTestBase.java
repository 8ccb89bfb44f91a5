package com.cydedex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cydedex.android.server.MarketServer;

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
        sServer.useAsProxy();
    }

    @AfterClass
    public static void stopServer() {
        sServer.clearProxy();
        sServer.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
