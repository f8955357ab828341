package com.calvinix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.model.shoutcast.ShoutcastStation;
import com.calvinix.utils.CommonUtils;

import java.util.List;

/**
 * Lists SHOUTcast stations: name, genre with bitrate, and the track now playing. It holds the
 * caller's list by reference, so callers may refill it and refresh the adapter.
 */
public class ShoutcastStationListAdapter extends BaseAdapter {

  private Context ctx;
  private List<ShoutcastStation> model;

  public ShoutcastStationListAdapter(Context ctx, List<ShoutcastStation> stations) {
    this.ctx = ctx;
    this.model = stations;
  }

  public List<ShoutcastStation> getModel() {
    return model;
  }

  @Override
  public int getCount() {
    return model.size();
  }

  @Override
  public Object getItem(int position) {
    return model.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v;
    if (convertView != null) {
      v = convertView;
    } else {
      v = View.inflate(ctx, R.layout.shoutcast_station_single_row, null);
    }

    ShoutcastStation station = model.get(position);

    TextView title = (TextView) v.findViewById(R.id.title);
    TextView info = (TextView) v.findViewById(R.id.stationInfo);
    TextView track = (TextView) v.findViewById(R.id.stationTrack);

    title.setText(station.getName());

    // e.g. "Jazz - 128 kbit/s"; a station without genre shows only its bitrate.
    String infoStr = station.getBitrate() + CommonUtils.getStringFromRes("HLAdKbit");
    if (station.getGenre() != null && station.getGenre().length() > 0) {
      infoStr = station.getGenre() + " - " + infoStr;
    }
    info.setText(infoStr);

    // The track line is hidden when the station reports none.
    if (station.getCurrentTrack() != null && station.getCurrentTrack().length() > 0) {
      track.setText(station.getCurrentTrack());
      track.setVisibility(View.VISIBLE);
    } else {
      track.setVisibility(View.GONE);
    }

    return v;
  }
}
