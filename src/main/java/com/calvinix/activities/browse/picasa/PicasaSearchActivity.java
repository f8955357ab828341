/*
 * Shows a search field. Pressing Enter, or any view bound to searchAction, hides the keyboard and
 * opens PicasaThumbnailsActivity in string-search mode in the same tab with the typed text.
 */
package com.calvinix.activities.browse.picasa;

import android.content.Context;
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

public class PicasaSearchActivity extends CommonActivity 
{ 
    Button cancelButton;
    EditText editText;
    
	public void onCreate(Bundle savedInstanceState) 
	{ 
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.gen_search); 
	    setTitleText(CommonUtils.getStringFromRes("search"));
	         
	    editText = (EditText) findViewById(R.id.search);
	    editText.setHint(CommonUtils.getStringFromRes("search_photos"));
	    editText.setBackgroundColor(Color.WHITE);
	    editText.setTextColor(Color.BLACK);
	    
	    editText.setOnKeyListener(new View.OnKeyListener() 
	    {
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
	            // Only an Enter key-down is handled and consumed. Other keys return false so the
	            // field handles them as usual.
	            if (event.getAction() == KeyEvent.ACTION_DOWN) 
	            {
	                 switch (keyCode) 
	                 {
		                 case KeyEvent.KEYCODE_ENTER:
		                	 searchAction(v);
		                	 return true;
	                 }
	            }
	            
	            return false;
			}
	    });
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();

		// Moves focus to the scroll view on resume and ignores the failure if the layout has no
		// such view.
		try
		{
			((ScrollView) findViewById(R.id.mainScrollView)).requestFocus();
		}
		catch (NullPointerException npe)
		{
		}
		
	}

	@Override
	public void applicationPause() {
	}

	@Override
	public void applicationResume() {
	}
	
	public void searchAction(View view) 
	{
		// preClick and postClick wrap the action, which runs only when preClick returns true. The
		// text is passed exactly as typed, even when empty.
		if(NoFastClick.preClick())
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		   	
			startActivityInSameTab(PicasaThumbnailsActivity.class, 
					PicasaThumbnailsActivity.createArgs(PicasaThumbnailsActivity.Mode.SEARCH_STRING, editText.getText().toString()), 
					null);
			
			NoFastClick.postClick();
		}
	}
}
