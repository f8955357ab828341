/*
 * ListView adapter over a list of jcifs SmbFile servers supplied by the caller. Every row shows
 * the same folder icon and the server's name, and rows offered by the list view are reused. Item
 * ids are positions in the list, and the list is held by reference, not copied.
 */
package com.calvinix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinix.R;

import java.util.List;

import jcifs.smb.SmbFile;

/**
 * Lists the SMB servers found in the workgroups, by name.
 */
public class SambaAdapter extends BaseAdapter {

  private Context ctx;
  private List<SmbFile> model;

  public SambaAdapter(Context ctx, List<SmbFile> servers) {
    this.ctx = ctx;
    this.model = servers;
  }

  @Override
  public int getCount() {
    // The count follows the caller's list at the moment of the call.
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
      v = View.inflate(ctx, R.layout.samba_servers_single_row, null);
    }

    ImageView iv = (ImageView) v.findViewById(R.id.image);
    // The icon is identical for every server, yet it is set on reused rows too.
    iv.setImageResource(R.drawable.folder);
    TextView tv = (TextView) v.findViewById(R.id.title);
    // SMB server names end with "/"; it is dropped for display.
    String name = model.get(position).getName();
    // For example, "FILESERVER/" is shown as "FILESERVER", while a name without the slash is shown
    // unchanged.
    if (name.endsWith("/")) {
      name = name.substring(0, name.length() - 1);
    }
    tv.setText(name);

    return v;
  }
}
