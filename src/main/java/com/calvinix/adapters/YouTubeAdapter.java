/*
 * Lists YouTubeData entries using two row layouts: folders show a title, description and
 * thumbnail, and other items show a title, thumbnail, view count and duration. getView chooses the
 * builder by entry type. Each builder reuses a convertView only when its tag holds that layout's
 * holder class; otherwise it inflates a new row and tags it. The model is the caller's own list,
 * grown in place by addDataToModel. ctx has to be an Activity because inflation casts it to one.
 */
package com.calvinix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calvinix.R;
import com.calvinix.model.youtube.YouTubeData;
import com.calvinix.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class YouTubeAdapter extends BaseAdapter {

  /**
   * The list passed to the constructor is kept as is, so the caller and the adapter share it.
   */
  private ArrayList<YouTubeData> model;
  private Context ctx;

  /**
   * Caches the child lookups for item rows, and its class marks a row as an item layout.
   */
  static class ViewHolder {
    public ImageView iv;
    public RatingBar rating;
    public TextView title;
    public TextView viewNum;
    public TextView time;
    public TextView author;
  }

  static class FolderHolder {
    public ImageView iv;
    public TextView title;
    public TextView author;
  }

  public YouTubeAdapter(Context ctx, ArrayList<YouTubeData> model) {
    this.model = model;
    this.ctx = ctx;

  }

  /**
   * Appends in place but does not notify the list, so new rows appear only after
   * notifyDataSetChanged.
   */
  public void addDataToModel(List<YouTubeData> data) {
    this.model.addAll(data);
  }

  @Override
  public int getCount() {
    return this.model.size();
  }

  @Override
  public Object getItem(int arg0) {
    return this.model.get(arg0);
  }

  @Override
  public long getItemId(int arg0) {
    return arg0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    YouTubeData e = this.model.get(position);

    return e.type == YouTubeData.Type.FOLDER ? getFolderView(e, position, convertView, parent) : getItemView(
        e, position, convertView, parent);
  }

  public View getFolderView(YouTubeData e, int position, View convertView, ViewGroup parent) {
    FolderHolder viewHolder;
    View rowView = null;

    // With a single view type, the list may hand back an item row here; its ViewHolder tag marks
    // it as the wrong layout, so it is discarded.
    if (convertView == null || convertView.getTag() instanceof ViewHolder) {
      convertView = null;
    }

    if (convertView == null) {
      // Passing the parent with attach false gives the row correct layout params without adding it
      // to the parent.
      rowView = ((Activity)ctx).getLayoutInflater().inflate(R.layout.browse_tube_single_row_folder,
          parent, false);

      // configure view holder
      viewHolder = new FolderHolder();
      viewHolder.iv = (ImageView)rowView.findViewById(R.id.image);
      viewHolder.title = (TextView)rowView.findViewById(R.id.movieTitle);
      viewHolder.author = (TextView)rowView.findViewById(R.id.author);
      rowView.setTag(viewHolder);
    } else {
      rowView = convertView;
      viewHolder = (FolderHolder)rowView.getTag();
    }
    // Folder rows show the description in the author field.
    viewHolder.author.setText(e.mDescription);

    // Loads the thumbnail cropped to 50x50 px, showing ic_youtube while it loads and when the load
    // fails.
    Picasso.with(ctx).load(e.mThumbnail).resize(50, 50).centerCrop().error(R.drawable.ic_youtube)
        .placeholder(R.drawable.ic_youtube).into(viewHolder.iv);

    viewHolder.title.setText(e.mTitle);

    return rowView;
  }

  public View getItemView(YouTubeData e, int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    View rowView = null;
    // Mirror of the folder check: a recycled folder row cannot be used for an item.
    if (convertView == null || convertView.getTag() instanceof FolderHolder) {
      convertView = null;
    }

    if (convertView == null) {
      rowView = ((Activity)ctx).getLayoutInflater().inflate(R.layout.browse_tube_single_row, parent,
          false);

      // configure view holder
      viewHolder = new ViewHolder();
      viewHolder.iv = (ImageView)rowView.findViewById(R.id.image);
      viewHolder.title = (TextView)rowView.findViewById(R.id.movieTitle);
      viewHolder.rating = (RatingBar)rowView.findViewById(R.id.rating);
      viewHolder.time = (TextView)rowView.findViewById(R.id.time);
      viewHolder.viewNum = (TextView)rowView.findViewById(R.id.viewNum);
      viewHolder.author = (TextView)rowView.findViewById(R.id.author);
      rowView.setTag(viewHolder);
    } else {
      rowView = convertView;
      viewHolder = (ViewHolder)rowView.getTag();
    }
    // Cleared so a recycled row never shows leftover author text.
    viewHolder.author.setText("");

    Picasso.with(ctx).load(e.mThumbnail).resize(50, 50).centerCrop().error(R.drawable.ic_youtube)
        .placeholder(R.drawable.ic_youtube).into(viewHolder.iv);

    viewHolder.title.setText(e.mTitle);
    try {
      // The rating bar is hidden on every item row.
      viewHolder.rating.setVisibility(View.GONE);
    } catch (NullPointerException ex) {
      viewHolder.rating.setVisibility(View.GONE);
    }

    // Any exception while building the count or duration is swallowed, leaving both views as they
    // were.
    try {
      // The count is joined directly to the resource string, with no separator added here.
      viewHolder.viewNum.setText(e.mWatchedCount + CommonUtils.getStringFromRes("YTAdViews"));
      viewHolder.time.setText(e.getParsedDuration());
    } catch (Exception exx) {}

    return rowView;
  }

  public ArrayList<YouTubeData> getModel() {
    return this.model;
  }
}
