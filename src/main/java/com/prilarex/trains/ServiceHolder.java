/*
 * Fills one departure row of the board with destination names, scheduled and expected times and
 * platform, and colours the destination and expected time by lateness. Destination codes become
 * station names through the shared StationLookup, with the raw code shown when no name is known.
 * An expected time of "cancelled" gives the major-delay colour and "delayed" the minor one. Any
 * other expected time is parsed as HH:MM and compared with the scheduled time in minutes.
 */
package com.prilarex.trains;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Iterables;
import com.prilarex.trains.core.stations.StationLookup;
import com.prilarex.trains.rs.api.ServiceItemDTO;
import com.prilarex.trains.rs.api.ServiceLocationDTO;

public class ServiceHolder extends RecyclerView.ViewHolder {
    private final TextView edtTextView;
    private final TextView sdtTextView;
    private final TextView platformTextView;
    private final TextView locationTextView;
    private ServiceItemDTO serviceItem;
    private final StationLookup lookup;
    /**
     * A null location shows "Unknown"; a code that has no station name shows the code itself.
     */
    public final Function<ServiceLocationDTO, String> toString = new Function<ServiceLocationDTO, String>() {
        @Override
        public String apply(ServiceLocationDTO input) {
            return input != null
                    ? MoreObjects.firstNonNull(lookup.stationName(input.getCrs()), input.getCrs())
                    : "Unknown";
        }
    };

    ServiceHolder(View itemView, final StationLookup lookup) {
        super(itemView);
        this.lookup = lookup;
        locationTextView = (TextView) itemView.findViewById(R.id.station_board_location);
        edtTextView = (TextView) itemView.findViewById(R.id.station_board_edt);
        sdtTextView = (TextView) itemView.findViewById(R.id.station_board_sdt);
        platformTextView = (TextView) itemView.findViewById(R.id.station_board_platform);
    }

    void bind(ServiceItemDTO serviceItemDTO) {
        this.serviceItem = serviceItemDTO;
        locationTextView.setText(toString(serviceItemDTO.getDestination()));
        edtTextView.setText(serviceItemDTO.getEtd());
        sdtTextView.setText(serviceItemDTO.getStd());
        platformTextView.setText(serviceItemDTO.getPlatform());
        Resources resources = locationTextView.getResources();
        // The default colour stays when either time is null, cannot be parsed, or shows the train
        // on time or early.
        int colour = resources.getColor(R.color.station_board_location_fg);
        if (serviceItemDTO.getEtd() != null && serviceItemDTO.getStd() != null) {
            try {
                // The two words are matched case-insensitively before any parsing, because neither
                // is in HH:MM form.
                if ("cancelled".equalsIgnoreCase(serviceItemDTO.getEtd())) {
                    colour = resources.getColor(R.color.station_board_fg_major_delay);
                } else if ("delayed".equalsIgnoreCase(serviceItemDTO.getEtd())) {
                    colour = resources.getColor(R.color.station_board_fg_minor_delay);
                } else {
                    int sdt = minuteOfDay(serviceItemDTO.getStd());
                    int edt = minuteOfDay(serviceItemDTO.getEtd());
                    // minuteOfDay returns -1 for text without exactly one colon, so such values
                    // keep the default colour.
                    if (sdt >= 0 && edt >= 0) {
                        // A service running past midnight wraps around. For example, std 23:55
                        // (1435) and etd 00:05 (5) become 5 + 1440 = 1445, a delay of 10 minutes.
                        // An etd less than half a day before the std is a train running early.
                        if (sdt - edt > 12 * 60) {
                            edt += 24 * 60;
                        }
                        int delay = edt - sdt;
                        // More than 10 minutes late is a major delay, 1 to 10 is minor, and 0 or
                        // less keeps the default colour.
                        if (delay > 10) {
                            colour = resources.getColor(R.color.station_board_fg_major_delay);
                        } else if (delay > 0) {
                            colour = resources.getColor(R.color.station_board_fg_minor_delay);
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // ignore and keep default colour
            }
        }
        locationTextView.setTextColor(colour);
        edtTextView.setTextColor(colour);
    }

    /**
     * Converts "HH:MM" to minutes since midnight. For example "14:07" gives 14 * 60 + 7 = 847, and
     * text without exactly one colon gives -1. A non-numeric part such as "1a:00" throws
     * NumberFormatException, which bind catches. Ranges are not checked, so "25:99" gives 1599.
     */
    private int minuteOfDay(String departureTime) throws NumberFormatException {
        int dep;
        String[] hhmm = departureTime.split(":");
        if (hhmm.length == 2) {
            int hh = Integer.valueOf(hhmm[0]);
            int mm = Integer.valueOf(hhmm[1]);
            dep = hh * 60 + mm;
        } else {
            dep = -1;
        }
        return dep;
    }

    public String toString(Iterable<ServiceLocationDTO> input) {
        // Joins the names of all destinations, so two locations give "A, B" and an empty list
        // gives "".
        return Joiner.on(", ").join(Iterables.transform(input, toString));
    }
}
