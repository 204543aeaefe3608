/*
 * Drives the app's screens under Robolectric: each test builds an activity, triggers a menu item,
 * click or connectivity change, and checks the resulting view, dialog or started intent. next
 * follows the intent an activity recorded to the screen it names, and click presses a view found
 * by its text, so together they walk from one screen to the next.
 */
package com.prilarex.trains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    /** Starts the activity that the given one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // The shadow keeps the intents an activity started instead of launching them; this takes
        // the next one off that queue.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup runs the new activity through create, start and resume with that intent.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<View>();
        // Searches the whole window by visible text; with no match, the get below throws
        // IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    @Test
    public void hideAdsSettingHidesTheAdViewOnReturn() {
        // The ad view starts visible before the setting changes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.adView).getVisibility());
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // Pausing main before the settings screen follows the real lifecycle, so the resume below
        // reruns main's resume handling, which has to read the changed preference.
        main.pause();
        PreferencesActivity settings = next(main.get(), PreferencesActivity.class);
        ((CheckBoxPreference) settings.findPreference("hide_ads")).setChecked(true);
        main.resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionFeedbackAndLegalScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals("v1.1.0", ((TextView) about.findViewById(R.id.textview_version)).getText().toString());

        click(about, about.getString(R.string.feedback));
        // Runs work posted to the main looper so the dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spanned message = (Spanned) ((TextView) dialog.findViewById(R.id.feedback_message_textview)).getText();
        // The message text must hold a mailto link as its first URL span.
        URLSpan[] links = message.getSpans(0, message.length(), URLSpan.class);
        assertEquals("mailto:feedback@contact.example", links[0].getURL());
        // Confirming must start a chooser that wraps a SENDTO email intent with the same address
        // and a fixed subject.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("feedback@contact.example", email.getData().getSchemeSpecificPart());
        assertEquals("Feedback on Trains", email.getStringExtra(Intent.EXTRA_SUBJECT));

        click(about, about.getString(R.string.legal));
        LegalActivity legal = next(about, LegalActivity.class);
        String licences = ((TextView) legal.findViewById(R.id.textview_legal)).getText().toString();
        // Only the opening of the licence text is checked.
        assertTrue(licences.startsWith("This app ships the following libraries."));
    }

    @Test
    public void startWithoutANetworkAsksToEnableOne() {
        MainActivity connected = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With Robolectric's default connectivity, the network dialog fragment is absent.
        assertNull(connected.getSupportFragmentManager().findFragmentByTag("enable_network_dialog_fragment"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for offline; a second activity is built so that its setup
        // sees the change.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(offline.getSupportFragmentManager().findFragmentByTag("enable_network_dialog_fragment") instanceof EnableNetworkDialogFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shown must use the app's enable_network_dialog_message text.
        assertEquals(offline.getString(R.string.enable_network_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void tapOnTheMessageViewExpandsAndCollapsesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView message = (TextView) main.findViewById(R.id.nrccMessageTextView);
        // The collapsed height is 60 dp in pixels, truncated: a density of 1.5 gives 90.
        int collapsed = (int) (60 * main.getResources().getDisplayMetrics().density);
        assertEquals(collapsed, message.getMaxHeight());
        message.performClick();
        // One click expands the view to a maximum height of 5000 pixels, and a second click
        // restores the collapsed height.
        assertEquals(5000, message.getMaxHeight());
        message.performClick();
        assertEquals(collapsed, message.getMaxHeight());
    }
}
