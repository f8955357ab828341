/*
 * Fills a GridView with square image cells, taking pictures either from an in-memory Bitmap array
 * or from URLs loaded through Picasso. Each constructor first runs calculateElementSize, which
 * sets the shared static cell size and column count, and then applies them with a gray selector to
 * the given GridView. getView builds or reuses one ImageView per position and records it in
 * viewArray, so updateView can later push a fresh bitmap into that cell. Which source is used
 * depends only on whether imageUrls is null.
 */
package com.calvinix.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.calvinix.R;
import com.calvinix.utils.UIUtils;

public class ThumbnailAdapter extends BaseAdapter {

  /**
   * Static, so it is shared by every instance and recomputed by each constructor.
   */
  public static int elementSize;
  private static int columnCount;
  private Bitmap [] photoBitmapArray = null;
  private String [] imageUrls;
  /**
   * Holds the view last returned for each position and is sized to the source array; entries stay
   * null until getView runs for them.
   */
  private ImageView [] viewArray = null;
  private Activity activity;

  public ThumbnailAdapter(Activity activity, Bitmap [] list, GridView gv) {
    this.activity = activity;
    this.photoBitmapArray = list;
    viewArray = new ImageView[list.length];
    calculateElementSize();
    gv.setColumnWidth(elementSize);

    gv.setNumColumns(columnCount);
    gv.setSelector(R.drawable.ui_selector_gray);
    gv.setDrawSelectorOnTop(true);
  }

  public ThumbnailAdapter(Activity activity, String [] list, GridView gv) {
    this.activity = activity;
    viewArray = new ImageView[list.length];
    this.imageUrls = list;
    calculateElementSize();
    gv.setColumnWidth(elementSize);
    gv.setNumColumns(columnCount);
    gv.setSelector(R.drawable.ui_selector_gray);
    gv.setDrawSelectorOnTop(true);
  }

  /**
   * Fits as many 65dp cells as the screen allows, then widens them to share the leftover space,
   * keeping one dip per column free; e.g. if dip(65) is 130, screenWidth is 1080 and dip(8) is 16,
   * then columnCount is 8 and elementSize is (1080-16)/8 = 133.
   */
  public static void calculateElementSize() {
    elementSize = UIUtils.dip(65);
    columnCount = UIUtils.screenWidth / elementSize;
    elementSize = ((UIUtils.screenWidth - UIUtils.dip(columnCount)) / columnCount);
  }

  @Override
  public int getCount() {
    // The Bitmap constructor leaves imageUrls null, so a non-null imageUrls means URL mode.
    return imageUrls != null ? imageUrls.length : photoBitmapArray.length;
  }

  @Override
  public Object getItem(int i) {
    return imageUrls != null ? imageUrls[i] :photoBitmapArray[i];
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  /**
   * Acts only in Bitmap mode; any exception, such as position i not having been rendered yet, is
   * swallowed.
   */
  public void updateView(int i) throws NullPointerException {
    try {
      if (photoBitmapArray != null) {
        viewArray[i].setImageBitmap(photoBitmapArray[i]);
        notifyDataSetChanged();
      }
    } catch (Exception e) {}
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    // New cells are elementSize square on a white background, with the image scaled to fit inside.
    if (view == null) {
      viewArray[i] = new ImageView(activity);
      viewArray[i].setBackgroundColor(Color.WHITE);
      viewArray[i].setLayoutParams(new AbsListView.LayoutParams(elementSize, elementSize));
      viewArray[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
    else
      viewArray[i] = (ImageView)view;

    if (imageUrls != null) {
      Picasso.with(activity).load(imageUrls[i]).into(viewArray[i]);
    }
    else
      viewArray[i].setImageBitmap(photoBitmapArray[i]);

    return viewArray[i];
  }
}
