/*
 * Drives MainActivity under Robolectric against a StandInServer on the port from the app's
 * server_uri setting, checking the departure board, station-code validation, the 401 path, the
 * recent-journeys pager and the rating reminder. setUp starts the server and caches the token that
 * server expects, valid for 30 days, before the activity is built, so MainActivity starts with
 * that token already cached. check fills both search fields, clicks the check button and blocks
 * until the button's label comes back. row and rows read the list's adapter directly. tearDown
 * stops the server so the next test can bind the same fixed port.
 */
package com.prilarex.trains;

import static com.prilarex.trains.AppTestSupport.await;
import static com.prilarex.trains.AppTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prilarex.utils.Pair;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeparturesTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        // Thirty days puts the token far from expiry; LicenceTest shows a token four days from
        // expiry is answered without asking the server.
        AppTestSupport.cacheToken(AppTestSupport.TOKEN, 30 * AppTestSupport.DAY_MS);
        // setup() takes the activity through create, start and resume; it must come after the
        // token is cached for the start to see it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Without this the next test's startServer would find the fixed port still taken.
        server.stop();
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    /** Fills the fields as the user leaves them, presses Check and waits for the answer. */
    private void check(String from, String to) {
        // Passing false only sets the text; no search is submitted from the field itself.
        field(activity, R.id.from_edittext).setQuery(from, false);
        field(activity, R.id.to_edittext).setQuery(to, false);
        activity.findViewById(R.id.check_button).performClick();
        // The button shows the busy image instead of its label until the answer is in.
        assertEquals("", text(R.id.check_button).getText().toString());
        // await idles the main looper until the label is restored, which only happens once the
        // answer is handled; without it the asserts below would read the previous board.
        await(() -> text(R.id.check_button).getText().toString().equals(activity.getString(R.string.check_button_text)));
    }

    /** Each row of the board as the list binds it: destination, std, etd, platform and colour. */
    private String row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.services_list_view);
        // Makes and binds a fresh holder of view type 0 rather than reading laid-out children, so
        // any position can be read whether or not the list has drawn it.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        View v = holder.itemView;
        // The colour of the etd field is mapped back by comparing it with the two delay colours;
        // anything else reads as "normal". For example row 1, std 10:12 with etd 10:18, reads
        // "minor".
        int colour = ((TextView) v.findViewById(R.id.station_board_edt)).getCurrentTextColor();
        return ((TextView) v.findViewById(R.id.station_board_location)).getText() + " "
                + ((TextView) v.findViewById(R.id.station_board_sdt)).getText() + " "
                + ((TextView) v.findViewById(R.id.station_board_edt)).getText() + " "
                + ((TextView) v.findViewById(R.id.station_board_platform)).getText() + " "
                + (colour == activity.getResources().getColor(R.color.station_board_fg_major_delay) ? "major"
                : colour == activity.getResources().getColor(R.color.station_board_fg_minor_delay) ? "minor" : "normal");
    }

    /**
     * Counts adapter items, not children on screen.
     */
    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.services_list_view)).getAdapter().getItemCount();
    }

    @Test
    public void checkShowsTheServicesCallingAtTheDestination() {
        check("London Kings Cross (KGX)", "Cambridge (CBG)");
        // Five services from KGX call at CBG; they include an expected time past midnight (23:55
        // becoming 00:02) and a cancellation shown in the major colour.
        assertEquals(5, rows());
        assertEquals("Cambridge 09:52 On time 9 normal", row(0));
        assertEquals("Kings Lynn 10:12 10:18 10 minor", row(1));
        assertEquals("Cambridge 10:44 11:03 11 major", row(2));
        assertEquals("Kings Lynn 11:12 Cancelled 9 major", row(3));
        assertEquals("Cambridge 23:55 00:02 8 minor", row(4));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.services_list_view).getVisibility());

        TextView message = text(R.id.nrccMessageTextView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().startsWith("Engineering works between Hitchin and Cambridge"));
        // Only the shape HH:MM:SS is checked, since the time itself varies from run to run.
        assertTrue(text(R.id.timestamp_textview).getText().toString().matches("Data generated at \\d\\d:\\d\\d:\\d\\d"));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // One successful check adds one recent-journey page, and the pager is left on it.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // What is saved is the code inside the parentheses, not the full description typed into
        // the field.
        assertEquals("KGX", prefs.getString("src_crs", null));
        assertEquals("CBG", prefs.getString("dst_crs", null));
    }

    @Test
    public void emptyToShowsEveryDepartureAndAnEmptyBoardShowsNoServices() {
        // An empty destination asks for every departure from the station.
        check("London Kings Cross (KGX)", "");
        assertEquals(7, rows());
        assertEquals("York 11:30 Delayed 1 minor", row(4));
        assertEquals("Edinburgh 12:00 On time 2 normal", row(6));

        // The same activity is reused; the empty board hides the list and the message view and
        // shows the no-services text instead.
        check("Cambridge North (CBN)", "");
        assertEquals(0, rows());
        assertEquals(View.GONE, activity.findViewById(R.id.services_list_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_services_textview).getVisibility());
        assertEquals(View.GONE, text(R.id.nrccMessageTextView).getVisibility());
    }

    @Test
    public void fromWithoutAStationCodeSendsNothing() {
        // An empty from field is refused with a toast before anything is sent.
        field(activity, R.id.from_edittext).setQuery("", false);
        activity.findViewById(R.id.check_button).performClick();
        assertEquals(activity.getString(R.string.must_specify_from_station), ShadowToast.getTextOfLatestToast());

        // Text with no "(CODE)" at its end does not resolve to a station.
        field(activity, R.id.from_edittext).setQuery("Kings Cross", false);
        activity.findViewById(R.id.check_button).performClick();
        assertEquals(activity.getString(R.string.station_not_found), ShadowToast.getTextOfLatestToast());

        field(activity, R.id.from_edittext).setQuery("London Kings Cross (KGX)", false);
        // A non-empty to field is held to the same rule as from.
        field(activity, R.id.to_edittext).setQuery("Cambridge", false);
        activity.findViewById(R.id.check_button).performClick();
        assertEquals(activity.getString(R.string.station_not_found), ShadowToast.getTextOfLatestToast());

        // None of the three clicks reached the server: no page was added and no codes were saved.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("src_crs"));
    }

    @Test
    public void unauthorisedAnswerDropsTheTokenAndAStoppedServerShowsTheError() {
        // Replaces the token cached in setUp with one the server answers with 401.
        AppTestSupport.cacheToken("stale-token", 30 * AppTestSupport.DAY_MS);
        check("London Kings Cross (KGX)", "Cambridge (CBG)");
        // The toast carries the status code, and after the 401 the cached token is gone.
        assertEquals(activity.getString(R.string.couldnt_fetch_data, 401), ShadowToast.getTextOfLatestToast());
        assertNull(AppTestSupport.cachedToken());

        // With the server stopped the connection itself fails, and the toast includes the
        // exception's message.
        server.stop();
        check("London Kings Cross (KGX)", "Cambridge (CBG)");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }

    @Test
    public void recentJourneysPageThroughAndFillTheFields() {
        // Ten checks over nine distinct codes, ELY twice. Only the code in parentheses is used, so
        // "X" as a name does not matter. The repeated ELY moves to newest, and the cap of 8 drops
        // CBG, the oldest.
        for (String to : new String[] {"CBG", "ELY", "KLN", "PBO", "YRK", "SVG", "HIT", "RYS", "LET", "ELY"}) {
            check("London Kings Cross (KGX)", "X (" + to + ")");
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // Built with the same cap of 8; index 0 is the oldest journey and 7 the newest.
        List<Pair<String, String>> journeys = new PreferenceMRUJourneys(PreferenceManager.getDefaultSharedPreferences(activity), 8).getMRUList();
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(Pair.of("KGX", "KLN"), journeys.get(0));
        assertEquals(Pair.of("KGX", "ELY"), journeys.get(7));
        assertEquals(7, pager.getCurrentItem());

        activity.findViewById(R.id.page_left_button).performClick();
        // Paging left fills the fields with the full descriptions looked up from the saved codes;
        // await because the fields fill only after the looper runs.
        await(() -> field(activity, R.id.to_edittext).getQuery().toString().equals("Letchworth Garden City (LET)"));
        assertEquals(6, pager.getCurrentItem());
        assertEquals("London Kings Cross (KGX)", field(activity, R.id.from_edittext).getQuery().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_right_button).getVisibility());
        activity.findViewById(R.id.page_right_button).performClick();
        await(() -> pager.getCurrentItem() == 7);
        // On the newest page the right button is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.page_right_button).getVisibility());

        // Check folded the search panel away; a tap on the page's text shows it, the button hides it.
        View fromLayout = activity.findViewById(R.id.fromLayout);
        // Each check left the search panel folded away.
        assertEquals(View.GONE, fromLayout.getVisibility());
        View pageText = null;
        // The pager keeps several pages as children, and child order need not follow page order,
        // so the KGX to ELY page is found by its text.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView t = (TextView) pager.getChildAt(i).findViewById(R.id.fromToTextView);
            if (t.getText().toString().equals(activity.getString(R.string.from_to_text, "KGX", "ELY"))) {
                pageText = t;
            }
        }
        pageText.performClick();
        assertEquals(View.VISIBLE, fromLayout.getVisibility());
        // Showing the panel also marks fromToButton selected; clicking that button then hides both
        // the from and the to layouts.
        assertTrue(activity.findViewById(R.id.fromToButton).isSelected());
        activity.findViewById(R.id.fromToButton).performClick();
        assertEquals(View.GONE, fromLayout.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toLayout).getVisibility());
    }

    @Test
    public void boardWithoutMessagesShowsTheRatingReminderWhenItIsDue() {
        // Sets the usage counters so the reminder is due: 5 uses, the first 8 days ago and the
        // last now.
        long now = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("use_count", 5)
                .putLong("first_use", now - 8 * AppTestSupport.DAY_MS)
                .putLong("last_use", now)
                .apply();
        // The Cambridge board has no messages, which leaves the message view free for the
        // reminder.
        check("Cambridge (CBG)", "");
        TextView message = text(R.id.nrccMessageTextView);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.rating_reminder), message.getText().toString());
    }
}
