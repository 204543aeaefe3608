/*
 * RecyclerView adapter that lists the train services of one station board, binding each row to a
 * ServiceHolder. Every holder the adapter creates shares one CSV-backed station lookup. The board
 * starts as NULL_BOARD and is replaced whole by setStationBoard, which redraws every row.
 */
package com.prilarex.trains;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilarex.trains.core.stations.CSVStationLookup;
import com.prilarex.trains.core.stations.StationLookup;
import com.prilarex.trains.rs.api.StationBoardDTO;

import java.io.IOException;

public class StationBoardAdapter extends RecyclerView.Adapter<ServiceHolder> {
    /**
     * Placeholder board used until setStationBoard is first called.
     */
    public static final StationBoardDTO NULL_BOARD = new StationBoardDTO();
    private StationBoardDTO dto = NULL_BOARD;
    private final StationLookup lookup;

    public StationBoardAdapter() {
        try {
            // Built once per adapter and shared by all holders; an IOException is rethrown
            // unchecked, so the adapter cannot be constructed.
            this.lookup = new CSVStationLookup();
        } catch (IOException e) {
            throw new RuntimeException("Unable to read station code file.");
        }
    }

    @Override
    public ServiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_station_board, parent, false);
        return new ServiceHolder(v, lookup);
    }

    @Override
    public void onBindViewHolder(ServiceHolder vh, int position) {
        vh.bind(dto.getTrainServices().get(position));
    }

    @Override
    public int getItemCount() {
        return dto.getTrainServices().size();
    }

    /**
     * notifyDataSetChanged rebinds every row, with no per-item change tracking.
     */
    public void setStationBoard(StationBoardDTO dto) {
        this.dto = dto;
        notifyDataSetChanged();
    }
}
