/*
 * Shows a screen of tappable tags, with the loading view up until a background request finishes.
 * The request asks Flickr for the week's hot tag list. On success, onCreate's FlickrConnectTask
 * stores the result in tags and publishes 0 to the UI thread. serveTaskProgress then calls
 * displayTags, which builds wrapped rows of tags split from the comma-separated "FlickrTags"
 * string resource. Tapping a tag opens FlickrThumbnailsActivity in the same tab, searching for
 * that tag.
 */
package com.calvinix.activities.browse.flickr;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flickr4java.flickr.tags.HotlistTag;
import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.UIUtils;

import java.util.Collection;
import java.util.StringTokenizer;

public class FlickrPopularTagsActivity extends CommonActivity {

    private final boolean useStaticTags;
    private Collection<HotlistTag> tags = null;
    /**
     * Kept so onDestroy can tell a still-running request not to hand its result back.
     */
    private FlickrConnectTask connectTask = null;

    public FlickrPopularTagsActivity() {
        useStaticTags = true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        setContentView(R.layout.gen_scrollview1);
        showLoading(false, false);
        setTitleText(CommonUtils.getStringFromRes("popular_tags"));
        // The hot list task ends in result 0 (or -1), which dismisses the loading view and lays out
        // the tags.
        connectTask = new FlickrConnectTask();
        connectTask.execute();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// With the flag cleared, doInBackground neither stores tags nor publishes 0, so a late
			// reply does not build views for a destroyed activity; the catch also absorbs the case
			// where connectTask was never assigned.
			connectTask.threadStarted = false;
		} catch (Exception e) {
			// ignore
		}
	}
	
	@Override
	public void applicationPause() {
		// nothing to do
	}

	@Override
	public void applicationResume() {
		// nothing to do
	}

    /**
     * Packs tags greedily into rows. For example, with screenWidth 480 (460 usable) and tags 200,
     * 180 and 150 wide, the third raises filledWidth to 530, so the current row is closed and the
     * third starts a new row with filledWidth 150.
     */
    void displayTags() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout tempLL = newLL(this);

        int availableWidth = UIUtils.screenWidth - 20, filledWidth = 0;
        String tag = "";
        TextView tv;

        // Tags are laid out in rows, wrapping when a row exceeds the screen width
        for (StringTokenizer tokenizer = new StringTokenizer(CommonUtils.getStringFromRes("FlickrTags"), ","); tokenizer.hasMoreTokens();) {
            tag = tokenizer.nextToken();

            tv = new TextView(this, null,
                    android.R.attr.textViewStyle);
            tv.setText(tag);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            tv.setTextColor(0xFF3366CC);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setPadding(dip(8), dip(10), dip(8), dip(10));
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            tv.setOnClickListener(new TagClickListener(tag));
            // Measuring before the view is attached gives its natural width, which is the only
            // width the row-wrapping check uses.
            tv.measure(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED);
            filledWidth += tv.getMeasuredWidth();
            // The width is added before the check, so a tag that would overflow moves to a fresh
            // row instead of being squeezed into the current one.
            if (filledWidth > availableWidth) {
                ll.addView(tempLL);
                tempLL = newLL(this);
                filledWidth = tv.getMeasuredWidth();
            }

            tempLL.addView(tv);
        }
        // Rows are only added on overflow inside the loop, so the last, partly filled row must be
        // added here.
        ll.addView(tempLL);

        ScrollView sv = (ScrollView) findViewById(R.id.mainScrollView);
        sv.addView(ll);
    }

    LinearLayout newLL(Context c) {
        LinearLayout tempLL = new LinearLayout(this);
        tempLL.setOrientation(LinearLayout.HORIZONTAL);
        tempLL.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return tempLL;
    }

    /**
     * Runs on the UI thread via onProgressUpdate; 0 means the hot list arrived, -1 that the
     * request threw, and any other value is ignored.
     */
    private void serveTaskProgress(int result) {
        if (result == 0) {
            dismissLoading();
            displayTags();
            
        } else if (result == -1) {
        	UIUtils.showConnectionRelatedDialog(null, CommonUtils.getStringFromRes("FlickrTagsFail"), true, BrowseActivityGroup.instance);
        }
    }

    /**
     * Captures the tag text when the listener is created, so each tag view searches for its own
     * tag.
     */
    private class TagClickListener extends NoFastClick.ViewOnClickListener {
        private String tagText;

        TagClickListener(String tag) {
            tagText = tag;
        }

        @Override
        public void doOnClick(View view) {
        	startActivityInSameTab(FlickrThumbnailsActivity.class, FlickrThumbnailsActivity.createArgs(FlickrThumbnailsActivity.Mode.SEARCH_TAG, tagText), null);
        }
    }

    private class FlickrConnectTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Set to false from the UI thread in onDestroy and read here before publishing.
		 */
		public boolean threadStarted = true;

        @Override
		protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("FlickrPopularTags | FlickrConnectTask");
            Collection<HotlistTag> tempTags = null;

            try {
                // Asks for the hot list over a "week" period with a count of 100.
                tempTags = FlickrActivity.f.getTagsInterface().getHotList("week", 100);
            } catch (Exception e) {
                Log.v("FlickrPopularTagsActivity", "Exception: "+e.toString());
                // On failure only -1 is published; tags keeps its previous value.
                publishProgress(-1);
                return null;
            }

			if (threadStarted) {
				tags = tempTags;
				publishProgress(0);
			}

			return null;
        }
        @Override
		protected void onProgressUpdate(Integer... values) {
			serveTaskProgress(values[0]);
		}
    }
}
