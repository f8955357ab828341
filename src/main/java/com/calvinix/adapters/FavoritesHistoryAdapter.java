/*
 * Lists FavoriteModel channels with a title, a count badge and a two-step delete. The adapter-wide
 * flag set by setShowDelete shows a delete icon on each row. Tapping that icon flips the item's
 * own showDelete state, which reveals a red confirmation button. Tapping the confirmation deletes
 * the favorite through VPHistory by id and removes it from the list. Both listeners extend
 * NoFastClick.ViewOnClickListener and do their work in doOnClick.
 */
package com.calvinix.adapters;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.activities.myzappo.VPHistory;
import com.calvinix.common.NoFastClick;
import com.calvinix.model.myzappotv.FavoriteModel;

import java.util.List;

public class FavoritesHistoryAdapter extends BaseAdapter{
	
	private Context ctx;
	private List<FavoriteModel> model;
	private boolean showDelete = false;
	
	/**
	 * Multiplies the background colors by 0xFFFF6060 and adds 0xFFAA0000, tinting the confirmation
	 * button red; one filter instance is shared by all rows.
	 */
	private ColorFilter redFilter = new LightingColorFilter(0xFFFF6060, 0xFFAA0000);

	public FavoritesHistoryAdapter(Context ctx, List<FavoriteModel> model){
		this.ctx = ctx;
		this.model = model;
	}

	@Override
	public int getCount() {
		return model.size();
	}

	@Override
	public Object getItem(int arg0) {
		return model.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		
		View v;
		
		if(convertView != null){
			v = convertView;
		}
		else{
			v = View.inflate(ctx, R.layout.calvinix_fav_vp_single_row, null);
		}
		
		TextView 		title		= (TextView) v.findViewById(R.id.title);
		TextView 		newCount	= (TextView) v.findViewById(R.id.new_count);
		Button 			deleteText 	= (Button)   v.findViewById(R.id.deleteText);
		ImageView 		delete		= (ImageView)v.findViewById(R.id.delete);

		
		deleteText.getBackground().setColorFilter(redFilter);
		deleteText.getBackground().setColorFilter(redFilter);

		// New listeners are made on each bind so they capture this row's current position.
		delete.setOnClickListener (new OnDeleteClickListener(position));
		deleteText.setOnClickListener (new OnDeleteConfirmationClickListener(position));
		
		// The adapter-wide flag decides whether the delete icon appears.
		if(showDelete){
			delete.setVisibility(View.VISIBLE);
		}
		else{
			delete.setVisibility(View.GONE);
		}
		
		FavoriteModel element = model.get(position);
		
		// The item's own flag, flipped by OnDeleteClickListener, decides whether the confirmation
		// button appears.
		if(element.isShowDelete()){
			deleteText.setVisibility(View.VISIBLE);
		}
		else{
			deleteText.setVisibility(View.GONE);
		}
		
		title.setText(element.getChanellTitle());
		int count = element.getCount();
		// The count badge is shown only for counts above zero.
		if(count > 0){
			newCount.setText(count+"");
			newCount.setVisibility(View.VISIBLE);
		}
		else{
			newCount.setVisibility(View.GONE);
		}
				
		return v;
	}

	/**
	 * Only stores the flag; rows pick it up the next time they are bound, such as after
	 * notifyDataSetChanged.
	 */
	public void setShowDelete(boolean b) {
		showDelete = b;
	}
	
	private class OnDeleteClickListener extends NoFastClick.ViewOnClickListener {

		private int position;

		OnDeleteClickListener(int position){
			this.position = position;
		}

		@Override
		public void doOnClick(View v) {
			// Flips the confirmation state of this item only and redraws so the button appears or
			// disappears.
			FavoriteModel element = model.get(position);
			element.setShowDelete( !element.isShowDelete() );
			notifyDataSetChanged();
		}
	} 
	
	private class OnDeleteConfirmationClickListener extends NoFastClick.ViewOnClickListener {

		private int position;

		OnDeleteConfirmationClickListener(int position){
			this.position = position;
		}

		@Override
		public void doOnClick(View v) {
			FavoriteModel fModel = model.get(position);
			// Deletes the favorite in VPHistory by id before removing it here; the removal moves
			// later items up one position, and the redraw rebinds their listeners with the new
			// positions.
			VPHistory.deleteVPFavorite( fModel.getId() );
			model.remove( position );
			notifyDataSetChanged();
		}
	} 

}
