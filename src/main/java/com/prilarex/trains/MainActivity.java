/*
 * Runs the departure-board screen. A search fragment supplies a source code and an optional
 * destination code. onCheckClicked turns these into an asynchronous GET on departures/{fromCrs},
 * records the journey in preferences and in the recent-journeys pager, and fills the service list,
 * message banner and timestamp when the response arrives. The search fragment and provider
 * register themselves through attach, detach and shown callbacks, and are held as Optional, so
 * each use first checks that they are present. Paging between recent journeys, or a provider being
 * shown, refills the search fields. onStart requests a login token and reruns the search once one
 * is available.
 */
package com.prilarex.trains;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.LayoutTransition;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.trains.rs.api.StationBoardDTO;
import com.prilarex.utils.Callback;
import com.prilarex.utils.Pair;

import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

public class MainActivity extends AppCompatActivity implements SrcDstSearchFragment.SrcDstSearchFragmentController,
        SrcDstProvider.SrcDstProviderController {

    private static final Logger log = Logger.getLogger(MainActivity.class.getName());

    private RecyclerView recycler;
    private StationBoardAdapter stationBoardAdapter;
    /**
     * Set by onSrcDstSearchFragmentAttached and cleared on detach; while absent, searching, paging
     * and intent handling leave the search fields untouched.
     */
    private Optional<SrcDstSearchFragment> srcDstSearchFragment = Optional.absent();
    private View fromToButton;
    private ViewPager pager;
    private MRUPagerAdapter pagerAdapter;
    private View pageLeftButton;
    private View pageRightButton;
    /**
     * The provider most recently reported by onSrcDstProviderShown; it is replaced only when a
     * different instance is reported.
     */
    private Optional<SrcDstProvider> srcDstProvider = Optional.absent();
    private RatingReminder ratingReminder;

    /**
     * Toggles the button's selected state and mirrors it into the search panel's expanded state.
     * onSrcDstProviderClicked calls it with a null view, so the body must not use v.
     */
    View.OnClickListener onFromToClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean selected = !fromToButton.isSelected();
            fromToButton.setSelected(selected);
            if (srcDstSearchFragment.isPresent()) {
                srcDstSearchFragment.get().setExpanded(selected);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, PreferencesActivity.class));
            return true;
        }

        if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the check button and, with a null view, by renewAccessTokenIfNeeded, so the view
     * argument is never read. An empty source or an absent destination shows the "no services"
     * text without a request. A present but empty destination sends no dest parameter.
     */
    public void onCheckClicked(View view) {
        if (srcDstSearchFragment.isPresent()) {
            String fromCrs = srcDstSearchFragment.get().getSrcCrs();
            if (fromCrs.isEmpty()) {
                findViewById(R.id.services_list_view).setVisibility(View.GONE);
                findViewById(R.id.no_services_textview).setVisibility(View.VISIBLE);

            } else {

                Optional<String> toCrs = srcDstSearchFragment.get().getDstCrs();
                if (!toCrs.isPresent()) {
                    findViewById(R.id.services_list_view).setVisibility(View.GONE);
                    findViewById(R.id.no_services_textview).setVisibility(View.VISIBLE);

                } else {

                    log.log(Level.FINE, "onCheckClicked(), performing search {0} -> {1}",
                            new Object[] { fromCrs, toCrs });

                    // The source code fills the path template, and dest is added only for a
                    // non-empty destination: "AAA" to "BBB" becomes departures/AAA?dest=BBB, while
                    // "AAA" with "" becomes departures/AAA.
                    WebTarget target = TrainsApplication.get().getRootWebTarget().path("departures/{fromCrs}")
                            .resolveTemplate("fromCrs", fromCrs);
                    if (! Strings.isNullOrEmpty(toCrs.get())) {
                        target = target.queryParam("dest", toCrs.get());
                    }

                    // The busy state is shown and the panel collapsed before the request. Both
                    // failedImpl and completedImpl call setBusyIndicatorVisible(false) to undo it.
                    setBusyIndicatorVisible(true);
                    fromToButton.setSelected(false);
                    srcDstSearchFragment.get().setExpanded(false);

                    // The source and destination are stored under the search fragment's own
                    // preference keys before the request, so they are saved even if the fetch
                    // fails.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putString(SrcDstSearchFragment.PREF_SRC_CRS, fromCrs)
                            .putString(SrcDstSearchFragment.PREF_DST_CRS, toCrs.get())
                            .apply();

                    // The journey enters the recent list before the response arrives, and the
                    // pager then moves to its last page.
                    pagerAdapter.addJourney(fromCrs, toCrs.get());
                    pager.setCurrentItem(pagerAdapter.getCount() - 1);


                    // The callback is built with this activity, and both Impl methods work on its
                    // views and resources.
                    target.request().buildGet().submit(new SimpleMainThreadCallback<StationBoardDTO>(this) {

                        @Override
                        protected void failedImpl(Throwable throwable) {
                            // A 401 status also drops the application's login token before the
                            // status code is logged and shown in the toast.
                            if (throwable instanceof WebApplicationException) {
                                WebApplicationException wae = (WebApplicationException) throwable;
                                if (wae.getResponse().getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                                    TrainsApplication.get().invalidateLoginToken();
                                }
                                log.log(Level.WARNING, "Unable to fetch departure board: {0}", wae.getResponse().getStatus());
                                TrainsApplication.get().toast(getResources().getString(R.string.couldnt_fetch_data, wae.getResponse().getStatus()));
                            } else if (throwable instanceof ProcessingException) {
                                // The cause usually carries the useful message. firstNonNull falls
                                // back to the exception itself when there is no cause, so t is
                                // never null here.
                                Throwable t = throwable.getCause();
                                t = MoreObjects.firstNonNull(t, throwable);
                                TrainsApplication.get().toast(t.getMessage());
                                log.log(Level.WARNING, "Unable to fetch departure board", t);
                            } else {
                                TrainsApplication.get().toast(getResources().getString(R.string.couldnt_fetch_because));
                                log.log(Level.WARNING, "Unable to fetch departure board", throwable);
                            }
                            // Every branch above falls through to this line, so a failed request
                            // always restores the check button.
                            setBusyIndicatorVisible(false);
                        }

                        @Override
                        protected void completedImpl(StationBoardDTO response) {
                            // The adapter receives the board whether or not it lists any services.
                            // Visibility is decided at the end of this method.
                            stationBoardAdapter.setStationBoard(response);

                            TextView nrccMessageTextView = (TextView) findViewById(R.id.nrccMessageTextView);
                            // The messages are joined with HTML line breaks because the view
                            // renders its text through Html.fromHtml. An empty message list joins
                            // to "".
                            String message = Joiner.on("<br/>").join(response.getNrccMessages());

                            // Each successful fetch is offered as a use. The rating text only
                            // takes the banner when there is no service message, and didShowPrompt
                            // is recorded only in that case.
                            ratingReminder.incrementUseCount();
                            if (ratingReminder.shouldShowPrompt()) {
                                if (Strings.isNullOrEmpty(message)) {
                                    message =  getResources().getString(R.string.rating_reminder);
                                    ratingReminder.didShowPrompt();
                                }
                            }
                            // The banner is hidden when neither a service message nor the rating
                            // text is set.
                            nrccMessageTextView.setVisibility(Strings.isNullOrEmpty(message) ? View.GONE : View.VISIBLE);
                            nrccMessageTextView.setText(Html.fromHtml(message));

                            TextView timestampTextView = (TextView) findViewById(R.id.timestamp_textview);
                            // The server's instant is copied by milliseconds into a calendar in
                            // the device's default zone, so the formatted timestamp shows local
                            // time for the same moment.
                            GregorianCalendar serverTZ = response.getGeneratedAt().toGregorianCalendar();
                            GregorianCalendar clientTZ = new GregorianCalendar();
                            clientTZ.setTimeInMillis(serverTZ.getTimeInMillis());
                            // Each new result collapses the banner back to 60dp, even if the user
                            // had expanded it.
                            collapseMessageView();
                            timestampTextView.setText(getResources().getString(R.string.data_generated_at, clientTZ));

                            setBusyIndicatorVisible(false);

                            // An empty service list shows the "no services" text in place of the
                            // list.
                            final boolean foundServices = !response.getTrainServices().isEmpty();
                            findViewById(R.id.services_list_view).setVisibility(foundServices ? View.VISIBLE : View.GONE);
                            findViewById(R.id.no_services_textview).setVisibility(!foundServices ? View.VISIBLE : View.GONE);

                        }
                    });
                }
            }

        }


    }

    /**
     * Toggles the banner between an effectively unlimited height of 5000px and 60dp. At density
     * 2.0 the collapsed height is 120px; 120 < 5000, so a click expands it. At 5000 the test
     * fails, so the next click collapses it.
     */
    public void onMessageViewClicked(View view) {
        TextView messageView = (TextView) findViewById(R.id.nrccMessageTextView);
        float density = getResources().getDisplayMetrics().density;
        final int expandedHeight = 5000;
        int maxHeight = messageView.getMaxHeight();
        boolean smallest = maxHeight < expandedHeight;
        messageView.setMaxHeight(smallest ? expandedHeight : (int) (60 * density));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        log.log(Level.FINE, "MainActivity.onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ratingReminder = new RatingReminder(TrainsApplication.get());

        recycler = (RecyclerView) findViewById(R.id.services_list_view);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        stationBoardAdapter = new StationBoardAdapter();
        recycler.setAdapter(stationBoardAdapter);
        recycler.addItemDecoration(new DividerItemDecoration(this));

        fromToButton = findViewById(R.id.fromToButton);
        fromToButton.setOnClickListener(onFromToClicked);

        pageLeftButton = findViewById(R.id.page_left_button);
        pageRightButton = findViewById(R.id.page_right_button);

        pager = (ViewPager) findViewById(R.id.view_pager);

        // Recent journeys live in the default preferences, capped at 8 entries.
        PreferenceMRUJourneys mruJourneys = new PreferenceMRUJourneys(PreferenceManager.getDefaultSharedPreferences(this), 8);
        pagerAdapter = new MRUPagerAdapter(pager, getSupportFragmentManager(), mruJourneys);
        pager.setAdapter(pagerAdapter);
        // ViewPager raises a limit below 1 to 1, so neighbouring pages are still kept.
        pager.setOffscreenPageLimit(0);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Paging to a recent journey refills both search fields and hides the arrow that
                // cannot move any further.
                Pair<String, String> pair = pagerAdapter.getJourney(position);

                if (srcDstSearchFragment.isPresent()) {
                    srcDstSearchFragment.get().populateFromSearchViewWithFirstHit(pair.first);
                    srcDstSearchFragment.get().populateToSearchViewWithFirstHit(pair.second);
                }

                // INVISIBLE rather than GONE keeps the arrows' layout space, so the pager does not
                // shift.
                boolean atBeginning = position == 0;
                boolean atEnd = position == pagerAdapter.getCount() - 1;
                pageLeftButton.setVisibility(atBeginning ? View.INVISIBLE : View.VISIBLE);
                pageRightButton.setVisibility(atEnd ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // Opens on the last page, the one addJourney also selects after a search.
        pager.setCurrentItem(pagerAdapter.getCount() - 1);
        pageRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = pager.getCurrentItem();
                // Clamped to the last index, so a click on the final page leaves it selected.
                int nextItem = Math.min(currentItem + 1, pagerAdapter.getCount() - 1);
                pager.setCurrentItem(nextItem);
            }
        });
        pageLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = pager.getCurrentItem();
                // Clamped at 0 for the same reason on the first page.
                int nextItem = Math.max(currentItem - 1, 0);
                pager.setCurrentItem(nextItem);
            }
        });

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("F52DEFA11ACFC05CB82188DE84842F49")
                .addTestDevice("FD4C07D20C954E605B37B94749179446")
                .addTestDevice("CAF15840E973C548F65FBB7BF51FB0A6")
                .addTestDevice("E2AF20B235B511AA052EBDA15AECDEE6")
                .build();
        mAdView.loadAd(adRequest);

        // Starts with the spinner hidden and the button's label shown.
        setBusyIndicatorVisible(false);

        // The cast needs the resource to be a bitmap. FILL_VERTICAL with LEFT scales the logo to
        // the bar's height and aligns it to the left.
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.nre_powered_logo);
        drawable.setGravity(Gravity.FILL_VERTICAL | Gravity.LEFT);
        getSupportActionBar().setBackgroundDrawable(drawable);

        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        // CHANGING makes the layout animate when a child changes size, such as the banner
        // expanding or collapsing.
        bottomLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        TextView nrccMessageTextView = (TextView) findViewById(R.id.nrccMessageTextView);
        // Needed so that links in the HTML banner text respond to taps.
        nrccMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        checkNetworkConnectivity();
    }

    @Override
    protected void onStart() {
        super.onStart();

        log.log(Level.FINE, "MainActivity.onStart()");

        // Runs on every start, not only on creation. The callback may rerun the last search.
        renewAccessTokenIfNeeded();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Search actions carry typed text in SearchManager.QUERY, while suggestion actions carry a
        // data URI; each goes to the from or to field. Other actions are ignored.
        String action = intent.getAction();
        log.log(Level.FINE, "MainActivity.onNewIntent(), action = {0}", action);
        if (srcDstSearchFragment.isPresent()) {
            switch (action) {
                case Intents.ACTION_SEARCH_FROM:
                    String query = intent.getStringExtra(SearchManager.QUERY);
                    srcDstSearchFragment.get().populateFromSearchViewWithFirstHit(query);
                    break;
                case Intents.ACTION_SUGGEST_FROM:
                    Uri uri = intent.getData();
                    srcDstSearchFragment.get().populateFromSearchViewWithIntentUri(uri);
                    break;
                case Intents.ACTION_SEARCH_TO:
                    query = intent.getStringExtra(SearchManager.QUERY);
                    srcDstSearchFragment.get().populateToSearchViewWithFirstHit(query);
                    break;
                case Intents.ACTION_SUGGEST_TO:
                    uri = intent.getData();
                    srcDstSearchFragment.get().populateToSearchViewWithIntentUri(uri);
                    break;
            }
        }
    }

    private static final String PREF_HIDE_ADS = "hide_ads";

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only hides the ad. Nothing in this class makes it visible again.
        boolean hideAds = prefs.getBoolean(PREF_HIDE_ADS, false);
        if (hideAds) {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
    }

    void onEnableNetworkDialogDismissed() {

    }

    /**
     * When the application reports a token and a source is set, the search is rerun with a null
     * view, refreshing the board after start.
     */
    private void renewAccessTokenIfNeeded() {
        TrainsApplication.get().getLoginToken(new Callback<Boolean>() {
            @Override
            public void call(Boolean result) {
                if (result && srcDstSearchFragment.isPresent()) {
                    String fromCrs = srcDstSearchFragment.get().getSrcCrs();
                    if (!fromCrs.isEmpty()) {
                        onCheckClicked(null);
                    }
                }
            }
        });
    }

    /**
     * Moves focus to the check button once the fragment reports both fields are ready; the null
     * check covers layouts without that button.
     */
    @Override
    public void onReadyToSubmit() {
        View checkButton = findViewById(R.id.check_button);
        if (checkButton != null) {
            checkButton.requestFocus();
        }
    }


    /**
     * Swaps the button's label for the spinner image. A new animator is loaded and started on the
     * drawable on every call, whichever way visibility goes.
     */
    private void setBusyIndicatorVisible(boolean visible) {
        Button button = (Button) findViewById(R.id.check_button);
        ImageView imageView = (ImageView) findViewById(R.id.check_button_image);
        imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        Drawable drawable = imageView.getDrawable();
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.busy_indicator);
        animator.setTarget(drawable);
        animator.start();
        if (visible) {
            button.setText("");
        } else {
            button.setText(R.string.check_button_text);
        }
    }

    private void collapseMessageView() {
        TextView messageView = (TextView) findViewById(R.id.nrccMessageTextView);
        float density = getResources().getDisplayMetrics().density;
        // 60dp converted to pixels; the same value onMessageViewClicked uses for the collapsed
        // state.
        messageView.setMaxHeight((int) (60 * density));
    }

    private static final String ENABLE_NETWORK_DIALOG_FRAGMENT = "enable_network_dialog_fragment";
    private void checkNetworkConnectivity() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so the null case also
        // opens the dialog.
        if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
            new EnableNetworkDialogFragment().show(getSupportFragmentManager(), ENABLE_NETWORK_DIALOG_FRAGMENT);

        }
    }

    @Override
    public void onSrcDstSearchFragmentAttached(SrcDstSearchFragment frag) {
        this.srcDstSearchFragment = Optional.of(frag);

    }

    @Override
    public void onSrcDstSearchFragmentDetached(SrcDstSearchFragment frag) {
        this.srcDstSearchFragment = Optional.absent();

    }

    public void onSrcDstProviderShown(SrcDstProvider sdp) {
        log.log(Level.INFO, "Showing {0} <-> {1}", new Object[]{sdp.getSrcCrs(), sdp.getDstCrs()});
        // Compared by reference, so only a different provider instance replaces the stored one.
        if (srcDstProvider.orNull() != sdp) {
            srcDstProvider = Optional.of(sdp);
        }

        if (srcDstSearchFragment.isPresent()) {
            srcDstSearchFragment.get().populateFromSearchViewWithFirstHit(sdp.getSrcCrs());
            srcDstSearchFragment.get().populateToSearchViewWithFirstHit(sdp.getDstCrs());
        }
    }

    @Override
    public void onSrcDstProviderClicked() {
        // A click on the provider behaves exactly like a click on the from/to button.
        onFromToClicked.onClick(null);
    }


}
