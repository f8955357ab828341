/*
 * Builds a scrolling set of clickable tag labels from the comma-separated "PicasaTags" string and
 * packs them into horizontal rows that fit the screen width. Tapping a tag opens
 * PicasaThumbnailsActivity in tag-search mode in the same tab.
 */
package com.calvinix.activities.browse.picasa;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvinix.R;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.util.StringTokenizer;

public class PicasaPopularTagsActivity extends CommonActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setTitleText(CommonUtils.getStringFromRes("popular_tags"));	
		setContentView(R.layout.gen_scrollview1);
		displayTags();
	}
	
	@Override
	public void applicationPause() {
	}

	@Override
	public void applicationResume() {
	}
	
	/**
	 * Each label gets its own listener, which holds that label's tag text.
	 */
	private class TagClickListener extends NoFastClick.ViewOnClickListener 
	{
		private String tagText;

		TagClickListener(String tag) 
		{
			tagText = tag;
		}

		public void doOnClick(View view) 
		{
			startActivityInSameTab(PicasaThumbnailsActivity.class, 
					PicasaThumbnailsActivity.createArgs(PicasaThumbnailsActivity.Mode.SEARCH_TAG, tagText), 
					null);
		}
	}
	
	/**
	 * Each row is horizontal, full width and as tall as its content.
	 */
	LinearLayout newLL(Context context)
	{
		LinearLayout tempLL = new LinearLayout(this);
		tempLL.setOrientation(LinearLayout.HORIZONTAL);
		tempLL.setLayoutParams(new ViewGroup.LayoutParams(
						 		LinearLayout.LayoutParams.FILL_PARENT, 
						 		LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return tempLL;
	}

	void displayTags()
	{
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout tempLL = newLL(this);
		
		// Rows are filled up to the screen width minus 20.
		int availableWidth = UIUtils.screenWidth - 20;
		int filledWidth = 0; 
		
		StringTokenizer st = new StringTokenizer(CommonUtils.getStringFromRes("PicasaTags"), ",");
		while (st.hasMoreTokens()) 
		{
			String tag = st.nextToken();
			
			TextView tv = new TextView(this, null, android.R.attr.textColorLink);
			tv.setText(tag);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22); 
			tv.setTextColor(0xFF3366CC);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setPadding(dip(8), dip(10), dip(8), dip(10));
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								1.0f));

			tv.setOnClickListener(new TagClickListener(tag));
			
			// measure(0, 0) uses unspecified specs, which gives the label's natural width before
			// it is attached.
			tv.measure(0, 0);
			
			
			filledWidth += tv.getMeasuredWidth();
			
			// A label that would overflow closes the current row and starts a new one. For
			// example, with a budget of 460, a row at 400 and a label of 100, the total reaches
			// 500, so a new row starts with 100 filled.
			if (filledWidth > availableWidth)
			{
				ll.addView(tempLL);
				tempLL = newLL(this);
				filledWidth =  tv.getMeasuredWidth();
			}
			
			tempLL.addView(tv);
		}
		
		// The last row is only added here, after the loop ends.
		ll.addView(tempLL);
		
		((ScrollView) findViewById(R.id.mainScrollView)).addView(ll);
	}
}
