/*
 * Foreground service that hosts an HTTP server and a proxy listener and talks to the UI through a
 * Messenger. onCreate builds both servers and posts an ongoing notification. Each onStartCommand
 * picks each port once, as the first free port at or above a base port, and starts the servers;
 * onDestroy stops them. Bound clients send commands to MessageHandler: MSG_INIT records the reply
 * Messenger and answers with both ports, and the other codes store URL mappings or a device alias,
 * or clear proxy connections. The servers, ports, alias and reply Messenger are static, so other
 * classes reach them without a reference to the service.
 */
package com.calvinix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.google.common.collect.Lists;
import com.calvinix.activities.CalviNixActivity;
import com.calvinix.network.http.HttpServer;
import com.calvinix.network.proxy.ProxyListener;
import com.calvinix.network.proxy.ProxySender;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.LoggerWrap;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class NetworkService extends Service {
    private NotificationManager mNM;
    /**
     * Shared by startForeground and by the cancel in onDestroy, so both act on the same
     * notification.
     */
    private static final int NOTIFICATION_ID= 60595;
    /**
     * Resolved from string resources once, when the class loads.
     */
    private static final CharSequence notificationTitle = CommonUtils.getStringFromRes("NSServicesRunning");
    private static final CharSequence notificationMessage = CommonUtils.getStringFromRes("NSStopWith");
    private static final CharSequence notificationTickerText = notificationTitle;
    private static ProxyListener proxy=null;
    private static HttpServer httpServer=null;
    private static Messenger mainMessenger=null;
    private static String deviceAlias;
    public static final int MSG_PROXY_CLEAR_ALL_CONNECTIONS=0;
    public static final int MSG_PROXY_REMOVE_CONNECTION=1;
    public static final int MSG_PROXY_REMEMBER_URL=2;
    public static final int MSG_PROXY_STORE_ALIAS=3;
    public static final int MSG_HTTP_SHORTEN_URL=4;
    public static final int MSG_INIT=5;
    /**
     * Starting points for the port search. PROXY_PORT and HTTP_PORT stay 0 until startServers sets
     * them, then keep their value for the rest of the process.
     */
    public static int BASE_PROXY_PORT=42742;
    public static int BASE_HTTP_PORT=4242;
    public static int PROXY_PORT=0;
    public static int HTTP_PORT=0;

    static final Class<?> clazz = NetworkService.class;
    
    @Override
    public void onCreate() {
    	
    	CommonUtils.setServiceContext(this);
    	mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	
    	httpServer=new HttpServer();
        proxy=new ProxyListener();
    	
	    // Running in the foreground with this ongoing notification lets the service keep serving
	    // while no activity is visible.
	    startForeground(NOTIFICATION_ID, createNotification());
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startServers();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand and so startServers again.
        return Service.START_STICKY;
    }
    
    public void startServers(){
        LoggerWrap.getLogger(clazz).info("Trying to start servers");
        // Ports are searched for only while still 0, so repeated start commands keep the same
        // ports. For example, if 4242 and 4243 are in use, HTTP_PORT becomes 4244.
        if(HTTP_PORT==0){HTTP_PORT=getAvaliblePort(BASE_HTTP_PORT);}
        if(PROXY_PORT==0){PROXY_PORT=getAvaliblePort(BASE_PROXY_PORT);}
        
        // onStartCommand can run many times; the IllegalThreadStateException from starting an
        // already running server is ignored, so later starts leave it running.
        try { httpServer.start(); } catch (IllegalThreadStateException e) { }
        try { proxy.start(); } catch (IllegalThreadStateException e) { }
    }
    
    @Override
    public void onDestroy() {
        LoggerWrap.getLogger(clazz).info("Stopping network services");
        if(proxy!=null)proxy.stopProxy();
    	if(httpServer!=null)httpServer.stopServer();
    	mNM.cancel(NOTIFICATION_ID);
    	// Nulling the statics makes later MessageHandler calls on proxy hit the caught
    	// NullPointerException instead of a stopped server.
    	httpServer=null;
    	proxy=null;
    	super.onDestroy();
    }
    
    /**
     * Built during service construction, so messages are handled on that thread's looper. Each
     * case catches NullPointerException and ends with break, so a failing message is dropped
     * without falling into the next case.
     */
    private class MessageHandler extends Handler{

    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HTTP_SHORTEN_URL:
                	try{
	                	String shortenedKey=msg.getData().getString("key");
	                	String url=msg.getData().getString("uri");
	                	// Stores the key-to-URL pair in the HTTP server's static map; a missing
	                	// bundle entry stores null.
	                	HttpServer.shortenedUrls.put(shortenedKey, url);
	                    break;
                	}catch(NullPointerException e){break;}
                	
                case MSG_PROXY_CLEAR_ALL_CONNECTIONS:
                	try{
                		proxy.clearAllConnections();
                		break;
                	}catch(NullPointerException e){break;}
                	
                case MSG_PROXY_STORE_ALIAS:
                	try{
                		
                		// Kept for getDeviceAlias; a message without "alias" resets it to null.
                		deviceAlias=msg.getData().getString("alias");
                		break;
                	}catch(NullPointerException e){break;}
                	
                case MSG_PROXY_REMEMBER_URL:
                	try{
	                	
	                	System.out.println("PlaybackController service MSG_PROXY_REMEMBER_URL");
	                	String req = msg.getData().getString("key");
	                	String dest = msg.getData().getString("uri");
	                	String src = msg.getData().getString("orgUri");
	                	
	                	System.out.println("PlaybackController service uri  : "+ dest);
	                	System.out.println("PlaybackController service key  : "+ req);
	                	
	                	// The arguments go in the order original URI, destination, key, which
	                	// differs from the order they are read above.
	                	ProxySender.rememberUri(src, dest,req);
	                	break;
                	}catch(NullPointerException e){break;}
                	
                case MSG_INIT:
                	try{
	                	// Every later sendToMain goes to this replyTo. If a client binds before
	                	// any start command, both ports in the reply are still 0.
	                	mainMessenger=msg.replyTo;
	                	Bundle b=new Bundle();
	                	b.putInt("PROXY_PORT", PROXY_PORT);
	                	b.putInt("HTTP_PORT", HTTP_PORT);
	                	sendToMain(MSG_INIT, b);
	                	break;
                	}catch(NullPointerException e){break;}
            }
        }
    }
    
    private Notification createNotification(){
    	Intent notificationIntent = createNotificationIntent();
    	// Tag 0 marks a tap on the service notification; PayloadReceiver uses tag 1.
    	notificationIntent.putExtra("tag", 0);
    	
    	// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent and replaces
    	// its extras.
    	PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent,
    			PendingIntent.FLAG_UPDATE_CURRENT);

    	NotificationCompat.Builder notificationBuilder =
    			new NotificationCompat.Builder(this)
    			.setContentTitle(notificationTitle)
    			.setContentText(notificationMessage)
    			.setSmallIcon(R.drawable.icon)
    			.setContentIntent(pIntent);
    	notificationBuilder.setContentIntent(pIntent);
    	Notification notification =notificationBuilder.getNotification();
    	// Ongoing keeps the notification from being swiped away; insistent repeats its sound until
    	// it is handled.
    	notification.flags |= Notification.FLAG_ONGOING_EVENT;
    	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    	notification.flags |= Notification.FLAG_INSISTENT;
    	notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
    	return notification;
    }
    
    public void removeNotification(int tag){
    	NotificationManager manager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	manager.cancel(tag);
    }

    /**
     * Looks up launcher activities whose package is in the fixed list below. With two or more
     * matches it returns a chooser that offers those activities first, with a market details page
     * as the base target. Otherwise, for example when only this app is installed, it opens
     * CalviNixActivity directly.
     */
    private Intent createNotificationIntent(){

    	///////////////////////////////////////////
    	//detect zappoApps that are installed
    	ArrayList<String> zappoApps=Lists.newArrayList(
    			"com.calvinix",
				"com.zappotvapple",
				"com.zappotvlg",
				"com.zappotvpanasonic",
				"com.zappotvphilips",
				"com.zappotvsamsung",
				"com.zappotvsony",
				"com.zappotvwd",
				"com.zappotvxbox",
				"com.zappotvxbmc",
				"com.zappotvtoshiba",
				"com.zappotvsharp"
    			);
    	List<Intent> targetedZappoIntents = new ArrayList<Intent>();
    	Intent zappoIntent = new Intent(Intent.ACTION_MAIN, null);
    	zappoIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	final PackageManager packageManager = getApplicationContext().getPackageManager();
    	List<ResolveInfo> list = packageManager.queryIntentActivities(zappoIntent, 0);
    	for (ResolveInfo resolveInfo : list) {
    		String packageName = resolveInfo.activityInfo.packageName;
    		// Entries without a package name are skipped so the contains check never sees null.
    		if (packageName == null) {
    			continue;
    		}
    		
    		if (zappoApps.contains(packageName)) {
                LoggerWrap.getLogger(clazz).info("Zappo app installed: " + packageName);

                Intent targetedZappoIntent = new Intent();
                // Each target names its package and activity, so the chooser can launch that exact
                // activity.
                targetedZappoIntent.setPackage(packageName);
                targetedZappoIntent.setClassName(
                        packageName, 
                        resolveInfo.activityInfo.name);
                targetedZappoIntents.add(targetedZappoIntent);
    		}
    	}
    	///////////////////////////////////////////
    	
        if (targetedZappoIntents.size() > 1) {
            Intent returnIntent = Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.calvinix")), "Select app to return to");
            returnIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, 
                    targetedZappoIntents.toArray(new Parcelable[] {}));
            return returnIntent;
        } else {
            Intent intent = new Intent(this, CalviNixActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            return intent;
        }
    }
    
    // Returns the first port from startPort upwards that can be bound
    private static int getAvaliblePort(int startPort){
    	int currentPort=startPort;
    	boolean portTaken=true;
    	while(portTaken)
    	{
    		ServerSocket s = null;
    	    try {
    	        // The bind succeeds only on a free port. The socket is closed in finally so the
    	        // server can bind the port later, and each failed bind moves one port up.
    	        s = new ServerSocket(currentPort);
    	        portTaken=false;
    	    } catch(IOException e) {
    	        portTaken=true;
    	        currentPort++;
    	    } finally {
    	        if( s != null){
    	            try {
    	                s.close();
    	            } catch (IOException e) {}
    	        }
    	    }
    	}
    	return currentPort;
    }

  
    public IBinder onBind(Intent intent) {
        // Clients that bind get this Messenger's binder, so the messages they send reach
        // MessageHandler.
        return mMessenger.getBinder();
    }
    public void onRebind(Intent intent){
	}
	private final Messenger mMessenger = new Messenger(new MessageHandler());

	public static String getDeviceAlias() {
		return deviceAlias;
	}
	
	public static void sendToMain(Message msg) {
		// Until a client has sent MSG_INIT, mainMessenger is null and the message is dropped. A
		// RemoteException from a client that has gone away is dropped too.
		try {mainMessenger.send(msg);} catch (NullPointerException e) {}
		catch (RemoteException e) {}
	}
	public static void sendToMain(int what, int arg1) {
		// Message.obtain takes the message from the system pool; only what and arg1 are set.
		Message msg=Message.obtain(null, what);
		msg.arg1=arg1;
		sendToMain(msg);
	}
	public static void sendToMain(int what, Bundle b) {
		Message msg=Message.obtain(null, what);
		msg.setData(b);
		sendToMain(msg);
	}
	
}
