/*
 * Feeds a Gallery with one ImageView per position, showing the large bitmap when one is loaded and
 * the thumbnail otherwise. viewArray records the view last returned for each position. updateView
 * and freeBigImage use it to swap that view's image in place. Both bitmap arrays are the caller's
 * own and share the same position indexes.
 */
package com.calvinix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class GalleryPhotoAdapter extends BaseAdapter {

	private Context c;
	private Bitmap[] thumbBitmaps;
	private Bitmap[] bigPhotoBitmap;
	private ImageView[] viewArray;

	public GalleryPhotoAdapter(Context c, Bitmap[] picArray, Bitmap[] bigPhotoArray) {
		this.c = c;
		thumbBitmaps = picArray;
		bigPhotoBitmap = bigPhotoArray;
		
		// Sized from the thumbnail array; the big-photo array is read at the same positions, so it
		// must be at least as long.
		viewArray = new ImageView[picArray.length];
	}

	@Override
	public int getCount() {
		return thumbBitmaps.length;
	}

	@Override
	public Object getItem(int arg0) {
		return thumbBitmaps[arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Shows the big bitmap if present, else the thumbnail, in the view recorded for this position.
	 * Any exception, such as no view yet recorded there, is swallowed, and notifyDataSetChanged
	 * still runs.
	 */
	public void updateView(int position){
		try{
			if ( bigPhotoBitmap[position] != null ) {
				viewArray[position].setImageBitmap( bigPhotoBitmap[position] );
			}
			else{
				viewArray[position].setImageBitmap( thumbBitmaps[position] );
			}
			viewArray[position].invalidate();
		}catch (Exception e) {
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Shows the thumbnail and drops the big bitmap reference; exceptions are swallowed and no
	 * notify is sent.
	 */
	public void freeBigImage(int position){
		try{
			viewArray[position].setImageBitmap( thumbBitmaps[position] );
			bigPhotoBitmap[position] = null;
		}catch (Exception e) {
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		// New views fill the gallery cell and scale to fit centered; a recycled view is recorded
		// under this position, so viewArray follows the most recent getView call.
		if ( view == null ) {
			viewArray[position] = new ImageView(c);
			viewArray[position].setLayoutParams(new
					Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			viewArray[position].setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else{
			viewArray[position] = (ImageView)view;
		}
		if ( bigPhotoBitmap[position] != null ) {
			viewArray[position].setImageBitmap( bigPhotoBitmap[position] );
		}
		else{
			viewArray[position].setImageBitmap( thumbBitmaps[position] );
		}
		return viewArray[position];
	}
}
