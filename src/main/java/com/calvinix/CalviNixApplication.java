/*
 * Application object created once per process. On creation it sets up Parse push with keys from
 * string resources and sends taps on push notifications to CalviNixActivity. It also exposes
 * itself, its resources, its package name and its files directory through static fields, and
 * builds a shared list of analytics trackers. The send methods then copy each screen view or event
 * to every tracker in that list, so they only report anything after onCreate has run.
 */
package com.calvinix;

import android.content.res.Resources;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.PushService;
import com.calvinix.activities.CalviNixActivity;
import com.calvinix.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CalviNixApplication extends MultiDexApplication {
	
	public static final String PUSH_CLIENT_ID_TEST = "YOUR_PARSE_CLIENT_KEY";
	public static final String PUSH_APPLICATION_ID_TEST = "YOUR_PARSE_APPLICATION_ID";
	
	/**
	 * These statics stay null until onCreate runs, and other classes read them without needing a
	 * context.
	 */
	public static  CalviNixApplication instance=null;
	
	public static  Resources appResources=null;
	public static  String packageName=null;
	
	public static  String APP_HOME_DIR=null;
	public static  String LOG_FILE_NAME="CalviNix.log";
	public static  String LOG_FILE_NAME_SERV="CalviNixServ.log";
	public static  String APP_FOLDER = "/Android/data/com.calvinix/";
	
	public HashMap<String, Object> statics;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
        PushService.setDefaultPushCallback(this, CalviNixActivity.class);
		instance=this;
		statics=new HashMap<String, Object>();
		
		// Ends with a slash so callers can append a file name directly.
		APP_HOME_DIR=getFilesDir().getAbsolutePath()+"/";
		appResources=getResources();
		packageName=getPackageName();
		
		initializeGa();
		
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	////////////////////////////GOOGLE ANALYTICS/////////////////////

	private  static GoogleAnalytics ga;
	/**
	 * Static so the static send methods can reach it; initializeGa fills it from onCreate.
	 */
	private static ArrayList<Tracker> gaTrackers=new ArrayList<Tracker>();

	private void initializeGa(){

		ga = GoogleAnalytics.getInstance(this);
		gaTrackers.add(ga.newTracker(CommonUtils.GOOGLE_ANALYTICS1));
		gaTrackers.add(ga.newTracker(CommonUtils.GOOGLE_ANALYTICS4));
		// Trackers 2 and 3 are optional: an id equal to the literal "empty" skips it, so the list
		// holds two to four trackers.
		if(!"empty".equals(CommonUtils.GOOGLE_ANALYTICS2)) gaTrackers.add(ga.newTracker(CommonUtils.GOOGLE_ANALYTICS2));
		if(!"empty".equals(CommonUtils.GOOGLE_ANALYTICS3)) gaTrackers.add(ga.newTracker(CommonUtils.GOOGLE_ANALYTICS3));
		
		// Queued hits are dispatched every 30 seconds.
		ga.setLocalDispatchPeriod(30);
		ga.getLogger().setLogLevel(1);
	}

	public static void sendToGA(String path){
		for(Tracker tracker:gaTrackers){
			// The screen name is set on the tracker itself, so it also sticks to later hits from
			// that tracker.
			tracker.setScreenName(path);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}	

	public void sendView(String path){
		for(Tracker tracker:gaTrackers){
			tracker.setScreenName(path);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}	

	/**
	 * Event fields map in order: eventType to category, eventAction to action, eventLabel to
	 * label.
	 */
	public static void sendToGA(String eventType, String eventAction, String eventLabel){
		for(Tracker tracker:gaTrackers){
			tracker.send(new HitBuilders.EventBuilder()
				.setCategory(eventType)
				.setAction(eventAction) 
				.setLabel(eventLabel)
				.build());
		}
	}

	private static void sendToGA(Map<String,String> params ){
		for(Tracker tracker:gaTrackers){
			tracker.send(params); 
		}
	}

}
