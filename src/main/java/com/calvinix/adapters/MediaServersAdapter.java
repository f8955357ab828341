/*
 * ListView adapter over a list of DeviceForMediaServer entries supplied by the caller; each row
 * shows the device's image and name. The list is held by reference, so its contents when a row is
 * drawn decide what the row shows. Item ids are plain positions.
 */
package com.calvinix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.model.DeviceForMediaServer;

import java.util.List;

/**
 * Lists the UPnP media servers found on the network, each with its icon and name.
 */
public class MediaServersAdapter extends BaseAdapter {

  private Context ctx;
  private List<DeviceForMediaServer> model;

  public MediaServersAdapter(Context ctx, List<DeviceForMediaServer> devices) {
    this.ctx = ctx;
    this.model = devices;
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
    // The position doubles as the id, so an id refers to a different device once the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v;
    // A recycled row is reused as it is. Both its image and its title are rewritten below, so
    // nothing from the previous device remains.
    if (convertView != null) {
      v = convertView;
    } else {
      v = View.inflate(ctx, R.layout.media_servers_single_row, null);
    }

    DeviceForMediaServer device = model.get(position);

    ImageView iv = (ImageView) v.findViewById(R.id.image);
    iv.setImageBitmap(device.getImage());
    TextView tv = (TextView) v.findViewById(R.id.title);
    tv.setText(device.getName());

    return v;
  }
}
