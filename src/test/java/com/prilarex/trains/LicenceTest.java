/*
 * Covers how TrainsApplication.getLoginToken treats the cached token: none on a first start, one
 * day, two days and four days from expiry. loginToken passes a callback that fills an
 * AtomicReference and idles the main looper until it holds a value. saveJourney stores a journey
 * so that MainActivity has a search to run on start. tearDown stops the server only when a test
 * started one.
 */
package com.prilarex.trains;

import static com.prilarex.trains.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.prilarex.utils.Callback;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Asks the app for its login token as MainActivity does on start, and waits for the answer. */
    private Boolean loginToken() {
        // Null means no answer yet; the callback sets true or false.
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        TrainsApplication.get().getLoginToken(new Callback<Boolean>() {
            @Override
            public void call(Boolean value) {
                result.set(value);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    private void saveJourney() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("src_crs", "KGX").putString("dst_crs", "CBG").apply();
    }

    @Test
    public void firstStartIsRefusedAndSearchesNothing() throws Exception {
        server = AppTestSupport.startServer();
        saveJourney();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no cached token the server refuses, the answer is false and nothing is cached.
        assertEquals(false, loginToken());
        assertNull(AppTestSupport.cachedToken());
        // One idle pass runs whatever is queued; no search ran, so there is no timestamp and no
        // toast.
        await(() -> true);
        assertEquals("", ((TextView) activity.findViewById(R.id.timestamp_textview)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedNonceRequestEndsNotLicensed() {
        // One day from expiry the token is checked again, and with no server running the check
        // fails, giving false.
        AppTestSupport.cacheToken(AppTestSupport.TOKEN, AppTestSupport.DAY_MS);
        assertEquals(false, loginToken());
    }

    @Test
    public void tokenFarFromExpiryNeedsNoCheckAndTheLastSearchRunsAgain() throws Exception {
        AppTestSupport.cacheToken(AppTestSupport.TOKEN, 4 * AppTestSupport.DAY_MS);
        // No server is running: the answer comes at once, without asking it.
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        // No looper is idled here: four days from expiry the callback has already run by the time
        // getLoginToken returns.
        TrainsApplication.get().getLoginToken(result::set);
        assertEquals(true, result.get());

        server = AppTestSupport.startServer();
        saveJourney();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.services_list_view);
        // The saved KGX to CBG journey is searched again on start, filling the five services.
        await(() -> list.getAdapter().getItemCount() == 5);
    }

    @Test
    public void tokenNearExpiryIsCheckedAgainAndDroppedWhenRefused() throws Exception {
        server = AppTestSupport.startServer();
        // Two days from expiry the token is checked again; this server refuses, so the token is
        // dropped.
        AppTestSupport.cacheToken(AppTestSupport.TOKEN, 2 * AppTestSupport.DAY_MS);
        assertEquals(false, loginToken());
        assertNull(AppTestSupport.cachedToken());
    }
}
