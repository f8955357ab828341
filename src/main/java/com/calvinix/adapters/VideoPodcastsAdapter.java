/*
 * Renders rows for ContentWithStatus items from a layout, filling in the title, channel, formatted
 * date, duration and a status badge. Thumbnails come from a caller-supplied map keyed by each
 * content's image value, with a shared placeholder used when a key is absent. The adapter starts
 * with an empty list that callers fill through getModel(); changes show once the adapter is
 * notified. Tapping a row's overlay opens the details screen for that item in the same tab.
 */
package com.calvinix.adapters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.activities.browse.videopodcasts.ContentDetailsActivity;
import com.calvinix.common.CommonActivity;
import com.calvinix.model.videopodcast.ContentWithStatus;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class VideoPodcastsAdapter extends BaseAdapter {

  private CommonActivity ctx;
  private ArrayList<ContentWithStatus> model;
  /**
   * This is the caller's map and is read on every bind, so entries added later are used when rows
   * are next rendered.
   */
  private LinkedHashMap<String, Bitmap> images;

  public VideoPodcastsAdapter(CommonActivity ctx, LinkedHashMap<String, Bitmap> map) {
    this.ctx = ctx;
    this.model = new ArrayList<ContentWithStatus>();
    this.images = map;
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
  public View getView(final int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    if (convertView == null) {
      vi = View.inflate(ctx, R.layout.browse_vp_single_row, null);
    }
    ImageView iv = (ImageView)vi.findViewById(R.id.image);
    TextView title = (TextView)vi.findViewById(R.id.movieTitle);
    TextView desc = (TextView)vi.findViewById(R.id.movieDescription);
    TextView date = (TextView)vi.findViewById(R.id.movieDate);
    TextView status = (TextView)vi.findViewById(R.id.status);
    TextView time = (TextView)vi.findViewById(R.id.movieTime);
    View overlay = vi.findViewById(R.id.overlay);

    // A new listener is set on every bind, replacing the one on a recycled row, so the captured
    // position is always the row's current one.
    overlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // The details screen opens only when showDisconnectedDialogIfNeeded returns false.
        if (!UIUtils.showDisconnectedDialogIfNeeded(false, null))
          ctx.startActivityInSameTab(ContentDetailsActivity.class,
              ContentDetailsActivity.createArgs(VideoPodcastsAdapter.this.model.get(position)
              .getContent()), "Details");
      }
    });

    ContentWithStatus c = (ContentWithStatus)model.get(position);

    title.setText(c.getContent().getTitle());
    desc.setText(c.getContent().getChannel());

    // Uses the default pattern and locale. A null date throws NullPointerException, which is
    // logged, and the date text is left as it was.
    SimpleDateFormat sdf = new SimpleDateFormat();
    try {
      date.setText(sdf.format(c.getContent().getDate()));
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    // With no best file, the duration is computed from 0 seconds.
    time.setText(CommonUtils.getDuration(
        c.getContent().getBestFile() != null ? c.getContent().getBestFile().getSeconds() : 0));

    setVPStatusView(status, c);
    if (images.containsKey(c.getContent().getImage()))
      iv.setImageBitmap(images.get(c.getContent().getImage()));
    else {
      iv.setImageBitmap(UIUtils.videoCell);
    }

    return vi;
  }

  /**
   * Returns the live list, not a copy, so callers edit the adapter's data directly.
   */
  public ArrayList<ContentWithStatus> getModel() {
    return model;
  }

  /**
   * Statuses not listed fall to default and leave the view's text and background unchanged.
   */
  private void setVPStatusView(TextView statusView, ContentWithStatus status) {
    switch (status.getStatus()) {
      case STATUS_NEW:
        statusView.setText(CommonUtils.getStringFromRes("VPAdNew"));
        statusView.setBackgroundResource(R.drawable.ui_rounded_green);
        break;
      case STATUS_UNPLAYED:
        statusView.setText(CommonUtils.getStringFromRes("VPAdUnplayed"));
        statusView.setBackgroundColor(Color.rgb(79, 192, 30));
        break;
      case STATUS_DEFAULT:
        statusView.setText("");
        statusView.setBackgroundColor(Color.TRANSPARENT);
        break;
      default:
        break;
    }
  }
}
