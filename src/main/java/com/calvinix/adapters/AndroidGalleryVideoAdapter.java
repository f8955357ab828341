/*
 * Renders video MediaItems as list rows, each with a thumbnail, title, description, creation date
 * and duration. Thumbnails come from a bitmap map that the caller passes in and that is keyed by
 * URI. A row whose bitmap is not in the map shows the generic video cell instead. The constructor
 * keeps references to the caller's list and map, so changes to either appear the next time rows
 * are bound.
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
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AndroidGalleryVideoAdapter extends BaseAdapter {

	private Context ctx;
    private ArrayList<MediaItem> model;
    /**
     * Loaded thumbnails, looked up under an item's icon URI first and then its plain URI; this
     * class only reads from the map.
     */
    private LinkedHashMap<String, Bitmap> bitmaps;
    
    public AndroidGalleryVideoAdapter(Context ctx, ArrayList<MediaItem> model, LinkedHashMap<String, Bitmap> loadedBitmaps) {
            this.ctx = ctx;
            this.model = model;
            this.bitmaps = loadedBitmaps;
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
            // Reuses convertView when the list offers one, so only new rows are inflated; every
            // field below is set again because a reused row still shows the previous item.
            if (convertView == null) {
                    v = View.inflate(ctx, R.layout.browse_video_single_line, null);
            } else {
                    v = convertView;
            }

            // Get view references
            ImageView iv = (ImageView) v.findViewById(R.id.image);
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView description = (TextView) v.findViewById(R.id.description);
            TextView created = (TextView) v.findViewById(R.id.created);
            TextView duration = (TextView) v.findViewById(R.id.duration);

            // Get element
            MediaItem mi = model.get(position);

            // Set the icon
            String url = mi.getIconURI();
            if (url == null)
                    url = mi.getURI();
            
            // The icon URI is tried first and the item URI second, so a bitmap stored under either
            // key is found.
            Bitmap b = bitmaps.get(mi.getIconURI());
            if (b == null) b =  bitmaps.get(mi.getURI());
                
            // Without a bitmap the placeholder must still be set, or a reused row would keep the
            // previous item's image.
            if (b != null)
                    iv.setImageBitmap(b);
            else
            	iv.setImageBitmap(UIUtils.videoCell);    

            // Fill the item details
            title.setText(mi.getTitle());
            description.setText(mi.getDescription());

            // Duration is shown as minutes and zero-padded seconds, e.g. 125 gives 125/60 = 2 and
            // 125 % 60 = 5, so "2:05"; zero or negative hides the field.
            if (mi.getDuration() > 0) {
                    duration
                                    .setText(mi.getDuration() / 60
                                                    + ":" + String.format( "%02d", mi.getDuration() % 60));
                    duration.setVisibility(View.VISIBLE);
            } else {
                    duration.setVisibility(View.GONE);
            }
            // A non-empty date is prefixed with the "AGVAdCreated" resource string; a null or
            // empty date sets a single space instead.
            created
                    .setText(mi.getDate() != null && mi.getDate().length() >= 1 ? CommonUtils
                                    .getStringFromRes("AGVAdCreated")
                                    + mi.getDate()
                                    : " ");
            
            // Return view
            return v;
    }
    
    /**
     * Provides access to the underlying model
     */
    public ArrayList<MediaItem> getModel() {
            // Returns the same list the adapter reads, so edits to it show after
            // notifyDataSetChanged.
            return model;
    }
}
