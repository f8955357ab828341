/*
 * Shows MyPhotosModel entries as rows with a title, a photo count and a thumbnail. The thumbnail
 * comes from a bitmap map that the caller passes in, keyed by each entry's bitmap URL; entries
 * without a bitmap show the photo placeholder.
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
import com.calvinix.model.flickr.MyPhotosModel;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Provides access to underlying Flickr model<br>
 * wrapped in a ListAdapter facade implementation
 */
public class FlickrMyPhotosAdapter extends BaseAdapter {

	private Context ctx;
	private List<MyPhotosModel> model;
	/**
	 * Loaded thumbnails keyed by getBitmapUrl.
	 */
	private HashMap<String, Bitmap> bitmaps;

	public FlickrMyPhotosAdapter(Context ctx, List<MyPhotosModel> model, HashMap<String, Bitmap> bitmaps) {
		this.ctx = ctx;
		this.model = model;
		this.bitmaps = bitmaps;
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
	public View getView(int position, View view, ViewGroup parent) {
		
		View v;
		
		// Reuses the recycled row when one is given and inflates a new one otherwise.
		if(view!= null){
			v = view;
		}
		else{
			v = View.inflate(ctx, R.layout.flicker_my_photo_single_row, null);
		}
		
		MyPhotosModel element = model.get(position);
		
		//find views
		TextView 	title 	= (TextView) v.findViewById(R.id.title);
		TextView 	count 	= (TextView) v.findViewById(R.id.count);
		ImageView 	image 	= (ImageView) v.findViewById(R.id.image);
		
		// The count uses the singular string only for exactly 1 and the plural for anything else,
		// including 0: 1 shows 1 followed by FAdPhotoStr, while 3 shows 3 followed by
		// FAdPhotosStr.
		title.setText( element.getTitle() );
		//set number of photos and grammar correct form
		count.setText( 	element.getCount() 
						+ (element.getCount() == 1 ? 
							CommonUtils.getStringFromRes("FAdPhotoStr") : 
							CommonUtils.getStringFromRes("FAdPhotosStr") ) );
		
		//set the image thumb
		if ( bitmaps.containsKey(element.getBitmapUrl()) ){
			// containsKey guards the lookup, so a missing URL falls to the placeholder.
			Bitmap thumb = bitmaps.get( element.getBitmapUrl() );
			image.setImageBitmap(thumb);
		}
		else{
			// The placeholder is set explicitly so a reused row does not keep the previous entry's
			// thumbnail.
			image.setImageBitmap(UIUtils.photoCell);
		}
		
		return v;
	}

}
