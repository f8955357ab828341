/*
 * Shows a search field whose Enter key or searchAction opens FlickrThumbnailsActivity in the same
 * tab, in SEARCH_STRING mode with the typed text. The key listener and searchAction share one
 * path: hide the soft keyboard, then start the results screen. Each time the screen resumes, focus
 * is moved to the scroll view.
 */
package com.calvinix.activities.browse.flickr;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.calvinix.R;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.utils.CommonUtils;

public class FlickrSearchActivity extends CommonActivity {

    EditText editText;
    Button cancelButton;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gen_search);
		setTitleText(CommonUtils.getStringFromRes("search"));

        editText = (EditText) findViewById(R.id.search);
        editText.setHint(CommonUtils.getStringFromRes("search_photos"));
        editText.setBackgroundColor(Color.WHITE);
        editText.setTextColor(Color.BLACK);
        // Only the key-down of Enter is consumed and triggers the search; the matching key-up and
        // every other key return false, so the field handles them as usual.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean eaten = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN
                   && keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchAction(v);
                    eaten = true;
                }
                return eaten;
            }
        });
    }

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Moves focus onto the scroll view whenever the screen resumes; if the layout has no
			// mainScrollView, findViewById gives null and the resulting exception is swallowed.
			ScrollView sv = (ScrollView) findViewById(R.id.mainScrollView);
			sv.requestFocus();
		} catch (NullPointerException e) {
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
	 * The text is passed through as typed, including an empty string.
	 */
	public void searchAction(View view) {
        // postClick is only reached when preClick returned true, so the two calls stay paired.
        if(NoFastClick.preClick()){
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            // Uses the field's window token so the keyboard opened for the field is the one
            // hidden.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            startActivityInSameTab(FlickrThumbnailsActivity.class, FlickrThumbnailsActivity.createArgs(FlickrThumbnailsActivity.Mode.SEARCH_STRING, editText.getText().toString()), null);
            NoFastClick.postClick();
        }
    }
}
