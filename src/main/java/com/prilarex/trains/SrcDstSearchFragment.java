/*
 * Fragment holding two search fields for the origin and destination station. On view creation it
 * reads the last codes from the default shared preferences, looks each one up in the station
 * content provider and shows the matching description. The host fills the fields from search
 * intent URIs or free-text queries, and each fill ends with controller.onReadyToSubmit. getSrcCrs
 * and getDstCrs take the code from the parentheses at the end of the field text and show a toast
 * when it is missing. The host activity must implement SrcDstSearchFragmentController, which is
 * told about attach and detach.
 */
package com.prilarex.trains;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SrcDstSearchFragment extends Fragment {
    private static final Logger log = Logger.getLogger(SrcDstSearchFragment.class.getName());

    /**
     * Preference keys holding the last source and destination codes, read in onCreateView.
     */
    static final String PREF_SRC_CRS = "src_crs";
    static final String PREF_DST_CRS = "dst_crs";

    private View fromLayout;
    private View toLayout;
    private SearchView fromText;
    private SearchView toText;
    /**
     * Set in onAttach; every fill path calls onReadyToSubmit on it, so fills need the fragment to
     * be attached.
     */
    private SrcDstSearchFragmentController controller;

    public static SrcDstSearchFragment create() {
        return new SrcDstSearchFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the controller interface fails at the cast below with
        // ClassCastException.
        assert activity instanceof SrcDstSearchFragmentController;
        this.controller = (SrcDstSearchFragmentController)activity;
        controller.onSrcDstSearchFragmentAttached(this);
    }

    @Override
    public void onDetach() {
        this.controller.onSrcDstSearchFragmentDetached(this);

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.src_dst_search_fragment, container, false);
        fromLayout = rootView.findViewById(R.id.fromLayout);
        toLayout = rootView.findViewById(R.id.toLayout);
        fromText =  (SearchView) rootView.findViewById(R.id.from_edittext);
        toText =  (SearchView) rootView.findViewById(R.id.to_edittext);
        // Each field takes its searchable configuration from its own activity, so origin and
        // destination searches are handled apart.
        configureSearchView(new ComponentName(getActivity(), FromSearchActivity.class), fromText);
        configureSearchView(new ComponentName(getActivity(), ToSearchActivity.class), toText);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String srcCrs = prefs.getString(PREF_SRC_CRS, "");
        String dstCrs = prefs.getString(PREF_DST_CRS, "");
        log.log(Level.FINE, "MainActivity.onCreate() - srcCrs = {0}, dstCrs = {1}", new Object[] {srcCrs, dstCrs});
        // The provider is only queried when at least one code is stored, and each non-empty code
        // gets its own "station_code = ?" lookup.
        if (!Strings.isNullOrEmpty(srcCrs) || !Strings.isNullOrEmpty(dstCrs)) {
            Uri stationsUri = new Uri.Builder().scheme("content").authority("com.prilarex.trains.stationprovider").path("stations").build();
            String[] projection = new String[] {"station_description"};
            if (!Strings.isNullOrEmpty(srcCrs)) {
                Cursor cursor = getActivity().getContentResolver().query(stationsUri, projection, "station_code = ?", new String[]{srcCrs}, null);
                String value = populateWithFirstResult(fromText, cursor);
                log.log(Level.FINE, "Set SRC to {0}.", value);
            }
            if (!Strings.isNullOrEmpty(dstCrs)) {
                Cursor cursor = getActivity().getContentResolver().query(stationsUri, projection, "station_code = ?", new String[]{dstCrs}, null);
                String value = populateWithFirstResult(toText, cursor);
                log.log(Level.FINE, "Set DST to {0}.", value);
            }
        }
        return rootView;
    }

    /**
     * The host passes the data URI of a search intent, and the provider is queried with that URI
     * directly.
     */
    void populateFromSearchViewWithIntentUri(Uri intentData) {
        populateSearchViewWithIntentUri(fromText, intentData);
    }

    void populateToSearchViewWithIntentUri(Uri intentData) {
        populateSearchViewWithIntentUri(toText, intentData);
    }

    private void populateSearchViewWithIntentUri(final SearchView searchView, Uri intentData) {
        Cursor cursor = getActivity().getContentResolver().query(intentData, null, null, null, null);
        populateWithFirstResult(searchView, cursor);
    }

    /**
     * An empty query clears the destination and still signals ready, because getDstCrs accepts an
     * empty destination as Optional.of("").
     */
    void populateToSearchViewWithFirstHit(String query) {
        if (Strings.isNullOrEmpty(query)) {
            toText.setQuery("", false);
            controller.onReadyToSubmit();
        } else {
            populateSearchViewWithFirstHit(toText, query);
        }
    }

    void populateFromSearchViewWithFirstHit(String query) {
        populateSearchViewWithFirstHit(fromText, query);
    }

    private void populateSearchViewWithFirstHit(SearchView searchView, String query) {
        // The query text goes in as the selection argument with no selection string, through the
        // provider's "search_suggest_query" path.
        Uri stationUri = new Uri.Builder().scheme("content").authority("com.prilarex.trains.stationprovider").path("search_suggest_query").build();
        Cursor cursor = getActivity().getContentResolver().query(stationUri, null, null, new String[]{query}, null);
        populateWithFirstResult(searchView, cursor);
    }

    /**
     * Fills the view from the first row's "station_description". An empty cursor sets "".
     * onReadyToSubmit fires either way, and the cursor must be non-null; it is closed here.
     */
    String populateWithFirstResult(SearchView searchView, Cursor cursor) {
        String value = "";
        if (cursor.moveToNext()) {
            int suggestIdx = cursor.getColumnIndex("station_description");
            value = cursor.getString(suggestIdx);
        }
        cursor.close();
        searchView.setQuery(value, false);
        controller.onReadyToSubmit();
        return value;
    }

    /**
     * GONE hides both rows without keeping their space in the layout.
     */
    void setExpanded(boolean expanded) {
        fromLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
        toLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the last parenthesised token, or null. For example "London Euston (EUS)" gives
     * "EUS", "Euston" gives null and "A (B) (C)" gives "C", because the greedy ".*" comes first.
     * Whitespace inside the parentheses, or text after them, makes the match fail.
     */
    private String crsFromQuery(String query) {
        String crs = null;
        if (!Strings.isNullOrEmpty(query)) {
            Pattern pattern = Pattern.compile(".*\\((\\S+)\\)");
            Matcher matcher = pattern.matcher(query);
            if (matcher.matches()) {
                crs = matcher.group(1);
            }
        }
        return crs;
    }

    /**
     * Never returns null: an empty field, or text without a code, shows a toast and returns "".
     */
    public String getSrcCrs() {
        String fromQuery = fromText.getQuery().toString();
        String srcCrs;
        if (Strings.isNullOrEmpty(fromQuery)) {
            TrainsApplication.get().toast(getResources().getString(R.string.must_specify_from_station));
            srcCrs = "";
        } else {
            String fromCrs = crsFromQuery(fromQuery);
            if(Strings.isNullOrEmpty(fromCrs)) {
                TrainsApplication.get().toast(getResources().getString(R.string.station_not_found));
                srcCrs = "";
            } else {
                srcCrs = Strings.nullToEmpty(fromCrs);
            }
        }
        return srcCrs;
    }

    /**
     * Has three outcomes: an empty field gives Optional.of(""), text with a code gives that code,
     * and text without a code shows a toast and gives absent. So absent means the input is
     * invalid, while "" means no destination was given.
     */
    public Optional<String> getDstCrs() {
        String toQuery = toText.getQuery().toString();
        String toCrs = crsFromQuery(toQuery);
        Optional<String> optional;
        if (!Strings.isNullOrEmpty(toQuery) && Strings.isNullOrEmpty(toCrs)) {
            TrainsApplication.get().toast(getResources().getString(R.string.station_not_found));
            optional = Optional.absent();
        } else {
            optional = Optional.of(Strings.nullToEmpty(toCrs));
        }
        return optional;
    }

    private void configureSearchView(ComponentName componentName, final SearchView searchView) {
        SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
        searchView.setIconifiedByDefault(false);
        // Gaining focus empties the field, so the user always starts a new search rather than
        // editing the old text.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    searchView.setQuery("", false);
                }
            }
        });
        // The field starts without focus; any later focus gain clears it through the listener
        // above.
        searchView.clearFocus();
    }

    interface SrcDstSearchFragmentController {
        void onSrcDstSearchFragmentAttached(SrcDstSearchFragment srcDstSearchFragment);
        void onReadyToSubmit();

        void onSrcDstSearchFragmentDetached(SrcDstSearchFragment srcDstSearchFragment);
    }
}
