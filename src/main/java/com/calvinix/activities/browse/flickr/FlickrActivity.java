/*
 * Keeps one shared Flickr client and the current activity in static fields, so other screens can
 * restore, save and clear the user's OAuth credentials in shared preferences. Its buttons open the
 * search, interesting photos, popular tags and my-photos screens. onCreate must run before any
 * static auth method, because each of them dereferences instance, and all but saveAuth also
 * dereference f. Auth held by the client reaches Flickr calls only after setAuthForThisThread
 * copies it into the calling thread's RequestContext.
 */
package com.calvinix.activities.browse.flickr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.flickr4java.flickr.Flickr;
import com.flickr4java.flickr.REST;
import com.flickr4java.flickr.RequestContext;
import com.flickr4java.flickr.auth.Auth;
import com.flickr4java.flickr.auth.Permission;
import com.calvinix.R;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.utils.UIUtils;

/**
 * Main folder activity for Flickr intergration
 * 
 */

public class FlickrActivity extends CommonActivity 
{
	public final static String API_KEY = "YOUR_FLICKR_API_KEY";
	public final static String SHARED_SECRET = "YOUR_FLICKR_SHARED_SECRET";
	static final String FLICKR_AUTH_RECORDNAME = "FlickrAuth";

	public final static int maxPhotosPerPage = 100;
	
	private static FlickrActivity instance = null;
	
	public static Flickr f = null;
	public static String flickrUserName = null;
	public static String flickrUserId = null;

	/**
	 * Restores Auth from preferences
	 */
	public static Auth restoreAuth()
	{
		Auth auth = null;
		// Any failure, including a missing saved user id or an error from the people lookup, is
		// caught and returns null, which callers read as "not signed in".
		SharedPreferences prefs = instance.getSharedPreferences();
		try {
			auth = new Auth();
		    auth.setToken(prefs.getString("FlickrAuthToken", null));
		    auth.setTokenSecret(prefs.getString("FlickrAuthTokenSecret", null));	
		    auth.setPermission(Permission.fromString(prefs.getString("FlickrAuthPerm", "NONE")));
		    // Only the user id is stored, so the full user is fetched again from Flickr on every
		    // restore.
		    auth.setUser(f.getPeopleInterface().getInfo(prefs.getString("FlickrAuthUser", null)));
		    
		    // The client must hold the auth first, because setAuthForThisThread reads it back from
		    // f.
		    f.setAuth(auth);
		    setAuthForThisThread();
		} catch(Exception e) {
			Log.v("restoreAuth", auth +" : "+e.toString());
			auth = null;
		}
		return auth; 
	}
	
	/**
	 * Saves auth to preferences
	 */
	public static void saveAuth(Auth auth)
	{
		f.setAuth(auth);

		SharedPreferences.Editor prefs = instance.getSharedPreferences().edit();
		prefs.putString("FlickrAuthToken", auth.getToken());
	    prefs.putString("FlickrAuthTokenSecret", auth.getTokenSecret());	
	    prefs.putString("FlickrAuthPerm", auth.getPermission().toString());
	    // Stores just the id; restoreAuth rebuilds the user object from it.
	    prefs.putString("FlickrAuthUser", auth.getUser().getId());
	    prefs.commit();
	}
	
	/**
	 * Removes auth from preferences
	 */
	public static void clearAuth()
	{
		SharedPreferences.Editor prefs = instance.getSharedPreferences().edit();
		prefs.remove("FlickrAuthToken");
	    prefs.remove("FlickrAuthTokenSecret");	
	    prefs.remove("FlickrAuthPerm");
	    prefs.remove("FlickrAuthUser");
	    prefs.commit();
	    
	    // Clears the client's auth first, so the thread context then receives null.
	    f.setAuth(null);
	    setAuthForThisThread();
	}
	
	public static void setAuthForThisThread()
	{
		// Affects only the calling thread's context, so a worker thread must call this itself
		// before making requests.
		RequestContext.getRequestContext().setAuth(f.getAuth());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_flic);
		setTitleText("Flickr");
		
		// A new client is built on every create, dropping any auth held by the previous one until
		// restoreAuth or saveAuth runs again.
		f = new Flickr(API_KEY, SHARED_SECRET, new REST());
		instance = this;
	}

	//===============================================//
	//							BUTTON ACTIONS								 //
	//===============================================//
	
	public void openSearch(View src) 
	{
		// Each handler runs only when preClick allows it, and calls postClick afterwards.
		if(NoFastClick.preClick())
		{
			trackPageView("/Flickr/Search");
			startActivityInSameTab(FlickrSearchActivity.class);
			NoFastClick.postClick();
		}
	}
	
	public void openInterestingPhotos(View src) 
	{
		if(NoFastClick.preClick())
		{
			// Only the interesting-photos and my-photos screens check connectivity first;
			// postClick still runs when the dialog blocks navigation.
			if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
				trackPageView("/Flickr/LastDaysIntresing");
				startActivityInSameTab(FlickrThumbnailsActivity.class,
						FlickrThumbnailsActivity.createArgs(
								FlickrThumbnailsActivity.Mode.INTERESTING_PHOTOS, null), null);
			}
			NoFastClick.postClick();
		}
	}
	
	public void openPopularTags(View src) 
	{
		if(NoFastClick.preClick())
		{
			trackPageView("/Flickr/PopularTags");
			startActivityInSameTab(FlickrPopularTagsActivity.class);
			NoFastClick.postClick();
		}
	}

	public void openMyPhotos(View src) 
	{
		if(NoFastClick.preClick())
		{
			if (!UIUtils.showDisconnectedDialogIfNeeded(false, null)) {
				trackPageView("/Flickr/MyPhotos");
				startActivityInSameTab(FlickrMyPhotosActivity.class);
			}
			NoFastClick.postClick();
		}
	}
	
	
	@Override
	public void applicationPause() 
	{
	}

	@Override
	public void applicationResume() 
	{
	}

}
