/*
 * Shows the signed-in user's photostream and photosets as a list with thumbnails, or takes the
 * user through Flickr OAuth in an embedded WebView when no saved auth can be restored. The login
 * flow runs in order: loginAction gets a request token and shows the authorization page,
 * onPageFinished pulls the verifier out of the localhost callback, and testAuth exchanges it,
 * saves the auth and loads the list. MyPhotoTask fetches photos in no set and the user's photosets
 * in the background. It builds one row per source and queues each row's thumbnail URL. It then
 * reports a state code, which serveTaskProgress turns into a refresh, a re-auth dialog, an error
 * screen or an empty message. ImageDownloader drains the URL queue into the bitmap map that the
 * adapter shares.
 */
package com.calvinix.activities.browse.flickr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flickr4java.flickr.FlickrException;
import com.flickr4java.flickr.REST;
import com.flickr4java.flickr.RequestContext;
import com.flickr4java.flickr.auth.Auth;
import com.flickr4java.flickr.auth.AuthInterface;
import com.flickr4java.flickr.auth.Permission;
import com.flickr4java.flickr.photos.Photo;
import com.flickr4java.flickr.photos.PhotoList;
import com.flickr4java.flickr.photosets.Photoset;
import com.google.code.microlog4android.Level;
import com.calvinix.R;
import com.calvinix.activities.MainTabActivity;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.adapters.FlickrMyPhotosAdapter;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.compatibility.AsyncTask;
import com.calvinix.model.flickr.MyPhotosModel;
import com.calvinix.utils.CommonUtils;
import com.calvinix.utils.IOUtils;
import com.calvinix.utils.LoggerWrap;
import com.calvinix.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scribe.model.Token;
import org.scribe.model.Verifier;

public class FlickrMyPhotosActivity extends CommonActivity
{
	/**
	 * True while the OAuth page is shown, so back returns to the instructions instead of leaving
	 * the screen.
	 */
	private boolean overrideBackBehavior = false;
	
	/**
	 * Rows backing the adapter; MyPhotoTask appends to it only through the UI thread.
	 */
	private List<MyPhotosModel> model;
	/**
	 * Thumbnail URLs queued by createElement on the task thread and taken from the head by
	 * ImageDownloader.
	 */
	private List<String> urlToLoad;
	private ImageDownloader downloadThread;
	/**
	 * Downloaded thumbnails keyed by URL; the adapter reads this same map.
	 */
	private HashMap<String, Bitmap> bitmaps;
	private FlickrMyPhotosAdapter adapter;
	
	private Auth auth = null;
	private Token requestToken = null;
	private AuthInterface authInterface = null;
	
	private ArrayList<Bitmap> bitmapsToRecycle = null;
	private ListView mainList;

	//from task
	private PhotoList photoStream;
	private Collection<Photoset> photosets;
	private MyPhotoTask myPhotoTask = null;
	private FlickrConnectHandler handler = null;
	
	/**
	 * Created in onCreate, so messages from the worker thread are handled on the UI thread.
	 */
	private class FlickrConnectHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			serveTaskProgress(msg.what);
		}
	}

	/**
	 * Background loader for images
	 */
	private class ImageDownloader extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Cleared in onDestroy to end the download loop.
		 */
		boolean shouldWork = true;

		@Override
		protected void onPostExecute(Void result) 
		{

		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			Thread.currentThread().setName("YtList | YtimageDownloader");
			// The loop exits the first time the queue is empty, so it handles only the URLs queued
			// before it starts.
			while(shouldWork)
			{
				if(urlToLoad.size() > 0)
				{
					try 
					{
						String url = urlToLoad.get(0);
						// The head is removed before the download, so a URL whose fetch throws is
						// dropped and not retried.
						urlToLoad.remove(0);
						Bitmap bitmap = IOUtils.getBitmapFromUrl(url);
						bitmaps.put(url, bitmap);
						bitmapsToRecycle.add(bitmap);
						// Refreshes the list once per finished bitmap, on the UI thread.
						publishProgress();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					break;
				}
			}
			SystemClock.sleep(200);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) 
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gen_list_view);
    	
		model = new LinkedList<MyPhotosModel>();
    	bitmaps = new HashMap<String, Bitmap>();
    	adapter = new FlickrMyPhotosAdapter(this, model, bitmaps);
    	urlToLoad = new LinkedList<String>();
    	// Created once here; it is started from MyPhotoTask's progress callback after the rows and
    	// URLs are queued.
    	downloadThread = new ImageDownloader();
    	bitmapsToRecycle = new ArrayList<Bitmap>();
    	handler = new FlickrConnectHandler();
    	
		try {
			authInterface = new AuthInterface(FlickrActivity.API_KEY, FlickrActivity.SHARED_SECRET, new REST());
		} catch (Exception e) {}
    	
    	// Null means no saved credentials or a failed restore, which leads to the login
    	// instructions.
    	auth = FlickrActivity.restoreAuth();
    	if(auth == null)
    		showAuthInfo();
    	else
    		loadMyPhotos();
		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The flag stops the loop between downloads; cancel also interrupts a download in
		// progress.
		downloadThread.shouldWork = false;
		downloadThread.cancel(true);
	}

	private void showAuthInfo()
	{
		setTitleText(CommonUtils.getStringFromRes("FlickrAuthorization"));
		configureLeftButton(CommonUtils.getStringFromRes("flickr"));
		configureRightButton(null, null);
		dismissLoading();
		// Replaces the whole content view and hides the tabs while the user is not signed in.
		setContentView(R.layout.browse_flic_my_auth1);
		MainTabActivity.showTabs(false);
	}
 
	/**
	 * Shows OAuth page
	 */
	private void showAuthPage(String url)
	{
		dismissLoading();
		View viewToLoad = LayoutInflater.from(UIUtils.dialogContext).inflate(R.layout.gen_webview1, null);
		
		setContentView(viewToLoad);
		configureLeftButton(CommonUtils.getStringFromRes("back"));
		// From here, back returns to the instructions until auth succeeds.
		overrideBackBehavior = true;
		WebView webView = (WebView)viewToLoad.findViewById(R.id.mainWebView);
		// Clears the cache and all cookies so that the login page opens without an earlier Flickr
		// session.
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.clearCache(true);
		CookieManager.getInstance().removeAllCookie();
		
		webView.setWebViewClient(new WebViewClient() 
		{
	        public boolean shouldOverrideUrlLoading(WebView view, String url) 
	        {
	        	// Keeps every link inside this WebView instead of handing it to another app.
	        	view.loadUrl(url);
	        	return true;
	        }
	        
	        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
	        {
	            handler.cancel(); // Refuse pages with invalid SSL certificates
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	        	if(url.contains("localhost"))
	        	{
	        		Matcher m = Pattern.compile("&oauth_verifier=([a-z0-9]*)").matcher(url);
	        		if(m.find())
	        		{
	        			final String token = m.group(1);
	        			testAuth(token);
	        		}
	        	}
	        	
	        }
	    });
		webView.getSettings().setUseWideViewPort(true);
	    webView.setInitialScale(50);
		webView.loadUrl(url);
		webView.requestFocus(View.FOCUS_DOWN);
	}
	
	//===============================================//
	//							LOGGED STUFF								 //
	//===============================================//
	
	/**
	 * Shows list of my photos
	 */
	private void loadMyPhotos()
	{
		// Resets the view, because the instructions or the web page may be showing after login.
		setContentView(R.layout.gen_list_view);
    	mainList = (ListView) findViewById(R.id.mainList);
		mainList.setAdapter(adapter);
		
		createLinstener(mainList);
		setTitleText(CommonUtils.getStringFromRes("my_photos"));
		configureLeftButton(CommonUtils.getStringFromRes("flickr"));
		configureRightButton(CommonUtils.getStringFromRes("FlickrLogOut"), new NoFastClick.ViewOnClickListener() 
		{
			@Override public void doOnClick(View src) {
				logoutAction(src);
			}
		});
		
		MainTabActivity.showTabs(true);
		
		// Stays visible until serveTaskProgress dismisses it for whichever state the task reports.
		showLoading(false, false);
		myPhotoTask = new MyPhotoTask();
		myPhotoTask.execute();
	}
	
	private class MyPhotoTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			Thread.currentThread().setName("FlickrMyPhotos | MyPhotoTask");
			
			// This worker thread has its own request context, so it must receive the client's auth
			// before any call.
			FlickrActivity.setAuthForThisThread();
			try
			{
				// Fetches page 1 of photos in no set, up to 100 of them.
				photoStream = FlickrActivity.f.getPhotosInterface().getNotInSet(100, 1);
			    photosets = FlickrActivity.f.getPhotosetsInterface().getList(auth.getUser().getId()).getPhotosets();
			}
			catch (FlickrException fe)
			{
				// Any FlickrException counts as invalid auth. The code goes through the handler
				// rather than publishProgress, so onProgressUpdate never runs and the downloader
				// is not started.
				handler.sendEmptyMessage(-2);
				return null;
			}
			catch (Exception e)
			{
				CommonUtils.logException(LoggerWrap.getLogger(clazz), e, Level.ERROR);
				publishProgress(-3);
				return null;
			} 
			
			// The empty message shows only when both sources are empty; if one source has content,
			// rows are built.
			if (photoStream.isEmpty() && photosets.isEmpty())
			{
				publishProgress(-4);
				return null;
			}
			
			final List<MyPhotosModel> rows = new ArrayList<MyPhotosModel>();
			// A null photoset marks the photostream row, counted by the stream's reported total.
			MyPhotosModel element = createElement(null, photoStream.getTotal());
			if(element != null)
				rows.add(element);
			
			for (Photoset ps : photosets)
			{
				element = createElement(ps, ps.getPhotoCount());
				if(element != null)
					rows.add(element);
			}
			
			// The adapter's list grows on the UI thread, before -1 refreshes it.
			runOnUiThread(new Runnable() {
				public void run() {
					model.addAll(rows);
				}
			});
			publishProgress(-1);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			// Every code this task publishes (-1, -3 or -4) starts the downloader, which exits at
			// once if the queue is empty.
			downloadThread.execute();
			serveTaskProgress(values[0]);
		}
	}
	
	/**
	 * Serve progress of task
	 */
	private void serveTaskProgress(int state)
	{
		// Runs first for every state, so the spinner closes on success and on error alike.
		dismissLoading();
		switch (state) 
		{
			case -1: //done
				adapter.notifyDataSetChanged();
				break;
				
			case -2: //invalid auth
				// Invalid auth: the only button returns to the login instructions.
				AlertDialog.Builder builder = new AlertDialog.Builder(UIUtils.dialogContext);
				builder.setMessage(CommonUtils.getStringFromRes("FlickrAuthInvErr"))
					   .setCancelable(false)
					   .setNeutralButton(CommonUtils.getStringFromRes("FlickrOK"), new NoFastClick.DialogInterfaceOnClickListener() 
					   {
						   @Override
							public void doOnClick(DialogInterface dialog, int id) 
					           {
					        	   showAuthInfo();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
				break;
			
			case -3: //other error
				UIUtils.showConnectionRelatedDialog(null, CommonUtils.getStringFromRes("FlickrPhotosetsErr"), false, null);
				// The error dialog is followed by a centered-message screen that is left without
				// text.
				setContentView(R.layout.gen_centered_message);
				break;
				
			case -4: //no photos
				setContentView(R.layout.gen_centered_message);
				((TextView) findViewById(R.id.centeredText)).setText(R.string.no_photos_found);
				break;
		}
	}
	
	/**
	 * Creates elements for model from photoset. Also adds pic url to queue.
	 */
	private MyPhotosModel createElement(Photoset photoset, int count)
	{
		try
		{
			String title;
			PhotoList photos;
			if (photoset == null)
			{
				title = CommonUtils.getStringFromRes("YourPhotostream");
				photos = photoStream;
			}
			else
			{
				HashSet<String> extras = new HashSet<String>(3);
			    extras.add("url_t");
			    title = photoset.getTitle();
		        photos = FlickrActivity.f.getPhotosetsInterface().getPhotos(photoset.getId(), extras, 0, FlickrActivity.maxPhotosPerPage, 1);
			}
			
		    String bitmapUrl = ((Photo) photos.get(0)).getThumbnailUrl();
		    urlToLoad.add(bitmapUrl);
		    return new MyPhotosModel(bitmapUrl, title, count, photoset);
		} catch (Exception ex) {ex.printStackTrace();}
		return null;
	}
	
	@Override
	public void applicationPause() {
	}

	@Override
	public void applicationResume() {
	}
	
	//===============================================//
	//							BUTTON ACTIONS								 //
	//===============================================//
	
	/**
	 * OAuth url made and showed
	 */
	public void loginAction(View src)
	{
		if(NoFastClick.preClick())
		{
			String aUrl = null;
			try
			{
				// The "localhost" callback is what onPageFinished watches for to capture the
				// verifier.
				requestToken = authInterface.getRequestToken("localhost");
				// Asks for read permission only.
				aUrl = authInterface.getAuthorizationUrl(requestToken, Permission.READ);
			} 
			catch(Exception e){
				// On failure a dialog is shown, and postClick still runs before the early return.
				UIUtils.showConnectionRelatedDialog(null, CommonUtils.getStringFromRes("FlickrAuthURLErr"), false, null);
				NoFastClick.postClick();
				return;
			}
			
			showAuthPage(aUrl);
			NoFastClick.postClick();
		}
	}
	
	/**
	 * Logout pressed, remove auth
	 */
	public void logoutAction(View src)
	{
		// Removes the saved and client-held auth, then navigates away from this screen.
		FlickrActivity.clearAuth();
		BrowseActivityGroup.instance.almostBackToFirstPage();
	}
	
	/**
	 * Should be done we got OAuth key. Try to use it.
	 */
	private void testAuth(String uName)
	{
		try
		{
		    // Exchanges the request token from loginAction and the captured verifier for an access
		    // token; checkToken then yields the Auth with its user.
		    Token accessToken = authInterface.getAccessToken(requestToken, new Verifier(uName));
		    
		    auth = authInterface.checkToken(accessToken);
		}
		catch(Exception e){
			Log.v("testAuth", e.toString());
		}
		
		if(auth != null)
		{
			// Sets auth on the UI thread's context; saveAuth also gives it to the shared client
			// and stores it.
			RequestContext.getRequestContext().setAuth(auth);
			FlickrActivity.saveAuth(auth);
			// Reset before the list is shown, so back no longer returns to the instructions.
			overrideBackBehavior = false;
			loadMyPhotos();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(UIUtils.dialogContext);
			builder.setMessage(CommonUtils.getStringFromRes("FlickrAuthenticationErr"))
			.setCancelable(false)
			.setPositiveButton(CommonUtils.getStringFromRes("BackToInstructions"), new NoFastClick.DialogInterfaceOnClickListener() 
			{
				@Override
				public void doOnClick(DialogInterface dialog, int id) 
				{
					showAuthInfo();
				}
			})
			.setNegativeButton(CommonUtils.getStringFromRes("Return"), new NoFastClick.DialogInterfaceOnClickListener()
			{
				@Override
				public void doOnClick(DialogInterface dialog, int id) 
				{
					// Return only closes the dialog and leaves the current page showing.
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * On back - function is overriden while Auth webview is showed
	 */
	@Override
	public boolean back() 
	{
		// backDisabled comes from CommonActivity; true tells the caller back is consumed.
		if(backDisabled)
		{
			return true;
		}

		// True while the OAuth page is up: the instructions are shown and back is consumed;
		// otherwise the tabs are restored and false is returned.
		boolean returnValue = overrideBackBehavior;
		if(returnValue)
		{
			showAuthInfo();
			overrideBackBehavior = false;
		}
		else
		{
			MainTabActivity.showTabs(true);
		}
		
		return returnValue;
	}
	
	/**
	 * Starts photoset photos activity on photoset select
	 */
	private void createLinstener(ListView mainList) 
	{
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int clickedItem,
					long id) 
			{
				
				String photosetId = null;
				try {
					// The photostream row has no photoset, so the NullPointerException is caught
					// and the thumbnails screen gets a null id.
					photosetId = model.get(clickedItem).getPhotoset().getId();
				} catch (NullPointerException ne) {}
				startActivityInSameTab(FlickrThumbnailsActivity.class,
						FlickrThumbnailsActivity.createArgs(
								FlickrThumbnailsActivity.Mode.PHOTOSET, photosetId),
						model.get(clickedItem).getTitle());
			}
		});
	}
}
