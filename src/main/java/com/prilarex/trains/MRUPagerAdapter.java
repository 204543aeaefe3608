/*
 * Pages through recent journeys, one MRUItemFragment per source and destination pair. It re-reads
 * the list from MRUJourneys on every call. Adding a journey goes through addJourney, which updates
 * the store and then notifies the pager.
 */
package com.prilarex.trains;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.prilarex.utils.Pair;

import java.util.List;
import java.util.Map;

public class MRUPagerAdapter extends FragmentPagerAdapter {
    private MRUJourneys mruList;
    private final ViewGroup pager;
    /**
     * nextId only increases, so an id is never reused for a different pair during the adapter's
     * lifetime.
     */
    private long nextId = 0L;
    /**
     * Maps each journey pair to its page id. Entries are never removed.
     */
    private Map<Object, Long> idMap = Maps.newHashMap();

    public MRUPagerAdapter(ViewGroup pager, FragmentManager fm, MRUJourneys mruList) {
        super(fm);
        this.mruList = mruList;
        this.pager = pager;
    }

    @Override
    public int getCount() {
        return getMruList().size();
    }

    private List<Pair<String, String>> getMruList() {
        return mruList.getMRUList();
    }

    /**
     * FragmentPagerAdapter tags page fragments by this id. A pair keeps the id it first received
     * even when its position changes, so its fragment can be found again. Example: the first two
     * distinct pairs asked for get 0 and 1.
     */
    @Override
    public long getItemId(int position) {
        List<Pair<String, String>> lst = mruList.getMRUList();
        Pair<String, String> item = lst.get(position);
        Long id = idMap.get(item);
        if (id == null) {
            id = nextId++;
            idMap.put(item, id);
        }
        return id;
    }

    @Override
    public Fragment getItem(int i) {
        List<Pair<String, String>> lst = getMruList();
        MRUItemFragment frag = null;
        // Out of range positions return null rather than throwing.
        if (i < lst.size()) {
            Pair<String, String> item = lst.get(i);
            frag = MRUItemFragment.create(item, getItemId(i));
        }
        return frag;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed after notifyDataSetChanged, so
        // all pages are rebuilt from the current list.
        return POSITION_NONE;
    }

    void addJourney(String src, String dst) {
        mruList.addJourney(Pair.of(src, dst));
        // Notifying after the store update lets getCount and getItem see the new list.
        notifyDataSetChanged();
    }

    /**
     * Shows one journey as a single tappable line. Taps are forwarded to the host activity, which
     * must implement SrcDstProviderController.
     */
    public static class MRUItemFragment extends Fragment implements SrcDstProvider {
        private SrcDstProviderController controller;

        private static final String ARG_SRC = "src";
        private static final String ARG_DST = "dst";

        private TextView fromToTextView;

        /**
         * Set only by create and not stored in the arguments bundle.
         */
        private long id;

        private final View.OnClickListener onFromToClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onSrcDstProviderClicked();
            }
        };

        public static MRUItemFragment create(Pair<String, String> srcDstPair, long id) {
            Bundle args = new Bundle();
            // Null endpoints are stored as empty strings, so the text and getters never see null.
            args.putString(ARG_SRC, Strings.nullToEmpty(srcDstPair.first));
            args.putString(ARG_DST, Strings.nullToEmpty(srcDstPair.second));
            MRUItemFragment frag = new MRUItemFragment();
            frag.setArguments(args);
            frag.id = id;
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.mru_list_item, viewGroup, false);
            fromToTextView = (TextView) rootView.findViewById(R.id.fromToTextView);
            Bundle args = getArguments();
            fromToTextView.setText(getResources().getString(R.string.from_to_text, args.getString(ARG_SRC), args.getString(ARG_DST)));
            fromToTextView.setOnClickListener(onFromToClicked);
            return rootView;
        }

        @Override
        public String getDstCrs() {
            return Strings.nullToEmpty(getArguments().getString(ARG_DST));
        }

        @Override
        public String getSrcCrs() {
            return Strings.nullToEmpty(getArguments().getString(ARG_SRC));
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The assert is active only when assertions are enabled. Otherwise a wrong host fails
            // at the cast below with ClassCastException.
            assert activity instanceof SrcDstProviderController;
            controller = (SrcDstProviderController) activity;
        }
    }

    /**
     * Reads the live list, so the position must be valid for its current size.
     */
    Pair<String, String> getJourney(int position) {
        return getMruList().get(position);
    }

}
