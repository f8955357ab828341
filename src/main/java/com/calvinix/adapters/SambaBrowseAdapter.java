/*
 * Presents an SMB directory listing as one list, with jcifs SmbFile folders first and MediaItems
 * after them. A position below the folder count selects a folder; any higher position is offset by
 * that count into the item list. Folder rows show a folder icon and the file name. Item rows show
 * a type icon, title, date, size in MB, description and an optional channel line. Every call
 * inflates a fresh row and ignores convertView, so a folder row and an item row never share a
 * layout.
 */
package com.calvinix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.model.MediaItem;
import com.calvinix.utils.UIUtils;

import java.util.LinkedHashMap;
import java.util.List;

import jcifs.smb.SmbFile;

/**
 * Combines a list containing {@link SmbFile} folders and another list containing
 * {@link com.calvinix.model.MediaItem}s in a single adapter.<br>
 * 
 */
public class SambaBrowseAdapter extends BaseAdapter {

  private Context ctx;
  private List<SmbFile> modelFolders;
  private List<MediaItem> modelElements;
  /**
   * Bitmap map from the caller, stored by the constructor.
   */
  private LinkedHashMap<String, Bitmap> bitmaps;

  public SambaBrowseAdapter(Context ctx, List<SmbFile> folders,
                                  List<MediaItem> elements, LinkedHashMap<String, Bitmap> bitmaps)
  {
    this.ctx = ctx;
    this.modelFolders = folders;
    this.modelElements = elements;
    this.bitmaps = bitmaps;
  }

  /**
   * E.g. 2 folders and 4 items give a count of 6.
   */
  @Override
  public int getCount() {
    // Total number of elements
    return modelFolders.size() + modelElements.size();
  }

  /**
   * With 2 folders, positions 0 and 1 are folders and position 5 is item 5 - 2 = 3.
   */
  @Override
  public Object getItem(int position) {
    // Get the element that's on position regarding that
    // both lists do not overlap
    return position < modelFolders.size() ? modelFolders.get(position) : modelElements.get(position - modelFolders.size());
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v;

      
    // Uses the same split as getItem to choose between the folder and item layouts.
    if (position < modelFolders.size()) {
      // Folder
      v = View.inflate(ctx, R.layout.samba_servers_single_row, null);
      // Name of the folder
      ImageView iv = (ImageView) v.findViewById(R.id.image);
      iv.setImageResource(R.drawable.folder);
      TextView tv = (TextView) v.findViewById(R.id.title);
 // Media folders      
        tv.setText(((SmbFile) modelFolders.get(position)).getName());        
    }
    else {
      // Item
      v = View.inflate(ctx, R.layout.browse_media_server_single_line, null);

      // Get view references
      ImageView iv = (ImageView) v.findViewById(R.id.image);

      MediaItem item = (MediaItem) modelElements.get(position - modelFolders.size());
      // Each item gets a fixed placeholder icon for its type, images included; other types keep
      // the inflated icon.
      if (item.getType() == MediaItem.Type.AUDIO)
        iv.setImageBitmap(UIUtils.audioCell);
      else if (item.getType() == MediaItem.Type.VIDEO)
        iv.setImageBitmap(UIUtils.videoCell);
      else if (item.getType() == MediaItem.Type.IMAGE)        
      {
    	 iv.setImageBitmap(UIUtils.photoCell);
      }

      TextView titleTv = (TextView) v.findViewById(R.id.title);
      TextView createdTv = (TextView) v.findViewById(R.id.created);
      TextView sizeTv = (TextView) v.findViewById(R.id.size);
      TextView typeTv = (TextView) v.findViewById(R.id.type);
      TextView timeTv = (TextView) v.findViewById(R.id.time);

      titleTv.setText(item.getTitle());
      createdTv.setText(item.getDate());

      try {
        // Bytes over 1048576 with two decimals, e.g. 1572864 gives "1.50"; an exception leaves the
        // size field unchanged.
        sizeTv.setText("Size: "+String.format("%.2f", (new Double(item.getSize())/1048576))+"MB");
      } catch (Exception e) {}

      typeTv.setText(item.getDescription());

      // A null or empty channel hides the time field; otherwise the channel text is shown there.
      if (item.getChannel() != null && item.getChannel().length() != 0) {
        timeTv.setText(item.getChannel());
        timeTv.setVisibility(View.VISIBLE);
      }
      else {
        timeTv.setVisibility(View.GONE);
      }
    }

    // Return view
    return v;
  }
}
