/*
 * Presents a UPnP server directory as one list with jupnp Containers first and MediaItems after
 * them. A position below the folder count selects a folder; any higher position is shifted down
 * into the item list. Folders show a folder icon and title. Items show a type icon, title, date,
 * size in MB, description and an optional channel line. Image items take thumbnails from a map
 * that the caller passes in, keyed by icon URI. Each getView call inflates a fresh row and ignores
 * convertView, so a row never carries the other kind's layout.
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

import org.jupnp.support.model.container.Container;

/**
 * Combines a list containing {@link Container} and another list containing
 * {@link MediaItem}s in a single adapter.<br>
 * 
 */
public class MediaServerBrowseAdapter extends BaseAdapter {

  private Context ctx;
  private List<Container> modelFolders;
  private List<MediaItem> modelElements;
  private LinkedHashMap<String, Bitmap> bitmaps;

  public MediaServerBrowseAdapter(Context ctx, List<Container> folders,
                                  List<MediaItem> elements, LinkedHashMap<String, Bitmap> bitmaps)
  {
    this.ctx = ctx;
    this.modelFolders = folders;
    this.modelElements = elements;
    this.bitmaps = bitmaps;
  }

  /**
   * With 3 folders and 5 items the count is 8.
   */
  @Override
  public int getCount() {
    // Total number of elements
    return modelFolders.size() + modelElements.size();
  }

  /**
   * With 3 folders, position 2 is the third folder and position 4 is item 4 - 3 = 1.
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

    // Uses the same folder-first split as getItem to choose the row kind.
    if (position < modelFolders.size()) {
      // Folder
      v = View.inflate(ctx, R.layout.media_servers_single_row, null);
      // Name of the folder
      ImageView iv = (ImageView) v.findViewById(R.id.image);
      iv.setImageResource(R.drawable.folder);
      TextView tv = (TextView) v.findViewById(R.id.title);
      tv.setText(((Container) modelFolders.get(position)).getTitle());
    }
    else {
      // Item
      v = View.inflate(ctx, R.layout.browse_media_server_single_line, null);

      // Get view references
      ImageView iv = (ImageView) v.findViewById(R.id.image);

      MediaItem item = (MediaItem) modelElements.get(position - modelFolders.size());
      // A type other than AUDIO, VIDEO or IMAGE leaves the icon as the layout inflates it.
      if (item.getType() == MediaItem.Type.AUDIO)
        iv.setImageBitmap(UIUtils.audioCell);
      else if (item.getType() == MediaItem.Type.VIDEO)
        iv.setImageBitmap(UIUtils.videoCell);
      else if (item.getType() == MediaItem.Type.IMAGE)        
      {
    	  // Image thumbnails are looked up in the shared map by their thumbnail URL (the icon URI).
    	  // Missing ones get the photo placeholder.
    	  if ( bitmaps.containsKey(item.getIconURI()) )
    	  {
    		  Bitmap thumb = bitmaps.get( item.getIconURI() );
    		  iv.setImageBitmap(thumb);
    	  }
    	  else
    	  {
    		  iv.setImageBitmap(UIUtils.photoCell);
    	  }
      }

      TextView titleTv = (TextView) v.findViewById(R.id.title);
      TextView createdTv = (TextView) v.findViewById(R.id.created);
      TextView sizeTv = (TextView) v.findViewById(R.id.size);
      TextView typeTv = (TextView) v.findViewById(R.id.type);
      TextView timeTv = (TextView) v.findViewById(R.id.time);

      titleTv.setText(item.getTitle());
      createdTv.setText(item.getDate());

      try {
        // Bytes are divided by 1048576 and shown with two decimals in the default locale, e.g.
        // 5242880 gives "5.00"; if this throws, the size field keeps its inflated text.
        sizeTv.setText("Size: "+String.format("%.2f", (new Double(item.getSize())/1048576))+"MB");
      } catch (Exception e) {}

      typeTv.setText(item.getDescription());

      // The channel text goes into the time field only when non-empty; otherwise the field is
      // hidden.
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
