package com.prilarex.trains;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.SearchView;

import com.google.android.vending.licensing.AuthzResponse;
import com.google.android.vending.licensing.Policy;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * What the app's tests share: the server stand-in on the address the app is set to, the token a
 * test puts in by its own call, and waiting for the network.
 */
final class AppTestSupport {
    static final String TOKEN = "test-token";
    static final long DAY_MS = 24L * 60 * 60 * 1000;

    private AppTestSupport() {
    }

    /** The stand-in with the sample timetable, on the port of the app's server setting. */
    static StandInServer startServer() throws IOException {
        int port = URI.create(TrainsApplication.get().getString(R.string.server_uri)).getPort();
        StandInServer server = new StandInServer(port, new File("stubs/standin/timetable.txt"), TOKEN);
        server.start();
        return server;
    }

    static void cacheToken(String token, long expiresInMs) {
        new CachingPolicy(TrainsApplication.get()).processServerResponse(Policy.ResponseCode.LICENSED,
                new AuthzResponse(0, null, token, new Date(System.currentTimeMillis() + expiresInMs)));
    }

    static String cachedToken() {
        return new CachingPolicy(TrainsApplication.get()).getCachedToken();
    }

    /** Runs the main looper until the condition holds, as the answers come in from the network. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static SearchView field(MainActivity activity, int id) {
        return (SearchView) activity.findViewById(id);
    }
}
