/*
 * Shows UserData favorites as rows with title, date added, duration, a source icon and a delete
 * button. The delete button is visible only while edit mode is on; enableEditMode sets that mode
 * and redraws every row. Clicking delete removes the favorite by title through UserFavorites,
 * removes it from this adapter's list and refreshes the rows.
 */
package com.calvinix.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.activities.myzappo.UserFavorites;
import com.calvinix.model.myzappotv.UserData;
import com.calvinix.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FavoritesAdapter extends BaseAdapter {
	
	private Context ctx;
	private List<UserData> model;
	/**
	 * Day.month.four-digit-year pattern used for the date-added column.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Starts false; while true, every row shows its delete button.
	 */
	private boolean editMode;

	public FavoritesAdapter(Context ctx, List<UserData> model){
		this.ctx = ctx;
		this.model = model;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v;
		if(convertView != null){
			v = convertView; 
		}
		else{
			v = View.inflate(ctx, R.layout.calvinix_fav_single_row, null);
		}

		TextView title = (TextView)v.findViewById(R.id.favTitle);
		TextView date = (TextView)v.findViewById(R.id.favDate);
		TextView time = (TextView)v.findViewById(R.id.favTime);
		ImageView thumb = (ImageView)v.findViewById(R.id.favThumb);
		ImageView source = (ImageView)v.findViewById(R.id.favSource);
		Button deleteButton = (Button)v.findViewById(R.id.favDeleteButton); 
		
		// Date and duration are cleared first because a reused row may still hold the previous
		// favorite's text and both are filled only under conditions below.
		date.setText("");
		time.setText("");
		
		final UserData userData = model.get(position); 

		//title
		final String titleStr = userData.getTitle();
		
		
		title.setText(titleStr);
		
		//date
		Date dateStr = userData.getAddedTime();
		// If formatting throws, the date stays blank instead of breaking the row.
		if(dateStr != null){
			try{
				date.setText( sdf.format(dateStr) );
			}
			catch (Exception e) {
				// do nothing
			}
		}
		
		//time
		String timeStr = userData.getDuration();
		// The duration string is parsed as an integer and shown only when greater than 1; a
		// non-numeric string makes parseInt throw NumberFormatException out of getView.
		if(timeStr != null){
			int timeSec = Integer.parseInt(timeStr);
			if( timeSec > 1){
				time.setText( CommonUtils.getDuration(timeSec) );
			}
		}
		
		//source
		String sourceStr = userData.getAppType();
		// The app type string is parsed and mapped to a source drawable for values 1 to 6; any
		// other number leaves the background as it was, which on a reused row is the previous
		// item's icon.
		int sourceInt = Integer.parseInt(sourceStr);
		
		switch(sourceInt){
			case 4:{
					source.setBackgroundResource( R.drawable.ic_browse_flickr );
		            break;
		        } 
			case 5:{
					source.setBackgroundResource( R.drawable.ic_browse_youtube );
		            break;
		        } 
			case 6:{
				 	source.setBackgroundResource( R.drawable.ic_browse_picasa );
		            break;
		        }
			case 2:{
				source.setBackgroundResource( R.drawable.ic_browse_facebook );
	            break;
	        } 
			case 3:{
				source.setBackgroundResource( R.drawable.ic_browse_shoutcast );
	            break;
	        } 
			case 1:{
				source.setBackgroundResource( R.drawable.ic_browse_podcasts );
	            break;
	        } 
		}
		
		//image source
		String thumbStr = userData.getIconUri();
		if(thumbStr != null){
			thumb.setBackgroundResource(R.drawable.ic_cell_zappo);
		}
		else{
			thumb.setBackgroundResource(R.drawable.ic_cell_zappo);
		}
		
		//delete button
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the favorite from storage by title, then from this list, and notifies so
				// later rows move up one position and are rebound.
				UserFavorites.removeFromFavorites( titleStr );
				model.remove(position);
				notifyDataSetChanged();
			}
		});
		
		if(editMode)
			deleteButton.setVisibility(View.VISIBLE);
		else
			deleteButton.setVisibility(View.GONE);
		
		return v;
	}

	/**
	 * Stores the flag and redraws so every visible row shows or hides its delete button.
	 */
	public void enableEditMode(boolean isChecked) {
		
		editMode = isChecked;
		notifyDataSetChanged();
		
	}
}
