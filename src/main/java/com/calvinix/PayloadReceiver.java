/*
 * Turns a Parse push broadcast into a notification. onReceive parses the JSON in the
 * com.parse.Data extra, copies the keys A, H, D, T and L into instance fields, and then calls
 * createNotification. That method packs the fields into a PAYLOAD bundle for CalviNixActivity and
 * posts the notification under ID 100, so each new push replaces the one before.
 */
package com.calvinix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.calvinix.activities.CalviNixActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "PushReceived: PushReceived");
		
		try {
			String action = intent.getAction();
			// The channel is only logged.
			String channel = intent.getExtras().getString("com.parse.Channel");
			
			// Malformed JSON raises JSONException, which is logged below, and then no notification
			// is posted.
			JSONObject json = new JSONObject(intent.getExtras()
			.getString("com.parse.Data"));

			Log.d(TAG, "got action " + action + " on channel " + channel + " with:");
			Iterator<String> itr = json.keys();
			while (itr.hasNext()) {
				String key = itr.next();
			    // Other keys are only logged. A listed key that is absent leaves its field
			    // unchanged, which is null on a new receiver.
			    if(key.equals("A")){
			    	flag=json.getString(key);
			    }
			    if(key.equals("H")){
			    	notificationtitle=json.getString(key);
			    }
			    if(key.equals("D")){
			    	description=json.getString(key);
			    }
			    if(key.equals("T")){
			    	messageTitle=json.getString(key);
			    }
			    if(key.equals("L")){
			    	packageName=json.getString(key);
			    }
			    
			    
			    Log.d(TAG, "..." + key + " => " + json.getString(key));
			    }
			// H becomes the notification title and D its text; T, A and L reach the activity only
			// through the bundle.
			createNotification(context,notificationtitle,messageTitle,description,NOTIFICATION_ID);
			
		} catch (JSONException e) {
			Log.d(TAG, "JSONException: " + e.getMessage());
		}
	}

	public void removeNotification(Context context,int tag){
		NotificationManager manager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(tag);
	}

	private void createNotification(Context context,String title,String messageTitle,String description,int notificationId){
		NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, CalviNixActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("FLAG", flag);
		bundle.putString("TITLE", title);
		bundle.putString("MESSAGE_TITLE", messageTitle);
		bundle.putString("DESCRIPTION",description);
		bundle.putString("LINK",packageName);
		intent.putExtra("PAYLOAD", bundle);
		// CLEAR_TOP reuses an existing CalviNixActivity on the task and closes the activities above
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Tag 1 tells the activity the tap came from a push, not from the service notification,
		// which sends tag 0.
		intent.putExtra("tag", 1);
		// Request code 1 with FLAG_UPDATE_CURRENT makes a later push overwrite this pending
		// intent's extras instead of creating a second one.
		PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notificationBuilder =new NotificationCompat.Builder(context)			
		.setContentTitle(title)
		.setContentText(description)
		.setSmallIcon(R.drawable.icon)
		.setContentIntent(pIntent);
		notificationBuilder.setContentIntent(pIntent);
		Notification notification =notificationBuilder.getNotification();
		
		notification.flags |= Notification.FLAG_INSISTENT;
		// Auto-cancel removes the notification when it is tapped, while ongoing stops it from
		// being swiped away.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notificationManager.notify(notificationId, notification);
	}


	private static final String TAG = "PayloadReceiver";
	private String flag;
	private String notificationtitle;
	private String messageTitle;
	private String description;
	private String packageName;
	
	public static final String SIMPLE_MESSAGE = "0";
	public static final String MESSAGE_WITH_LINK = "1";

	private static final int NOTIFICATION_ID=100;

}
