/*
 * Presents the Facebook menu: it makes sure a Facebook login exists, offers logout, and opens
 * photo, video and friends screens in the same tab. On create the SDK is initialised and a saved
 * token is loaded. If no current token results, login callbacks are registered and a
 * read-permission login is started. The login result comes back through onActivityResult, which
 * hands it to the callback manager, whose callbacks set or clear both the current and the saved
 * token.
 */
package com.calvinix.activities.browse.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.calvinix.R;
import com.calvinix.activities.browse.BrowseActivityGroup;
import com.calvinix.common.CommonActivity;
import com.calvinix.common.NoFastClick;
import com.calvinix.utils.CommonUtils;

import java.util.Arrays;

public class FacebookActivity extends CommonActivity {

	protected static final Class<?> clazz=FacebookActivity.class;
	private String TAG= FacebookActivity.class.getName();
	
	private CallbackManager callbackManager;
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_fb);

		// Runs before AccessToken and LoginManager are used below.
		FacebookSdk.sdkInitialize(getApplicationContext());

		setTitleText(CommonUtils.getStringFromRes("facebook")); 
		// check if already logged in
		CommonUtils.getSavedAccessToken(getBaseContext());
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken == null) {
			// not logged in yet
			setUpCallbacks();
			// The login is launched from the tab's activity group rather than from this screen,
			// asking for the photo, video and post read permissions.
			LoginManager.getInstance().logInWithReadPermissions(BrowseActivityGroup.instance,
					Arrays.asList("user_photos", "user_videos", "user_posts"));
        }
		configureRightButton(CommonUtils.getStringFromRes("Logout"), new NoFastClick.ViewOnClickListener() {
			public void doOnClick(View v) {
				facebookManualLogout();
				// After logout the tab returns to its first page, leaving this screen.
				BrowseActivityGroup.instance.backToFirstPage();
			}
		});
	}

	/**
	 * Builds the callback manager. It stays null when a token already existed in onCreate, which
	 * is exactly what onActivityResult tests.
	 */
	private void setUpCallbacks() {
		callbackManager = CallbackManager.Factory.create();

		LoginManager loginManager = LoginManager.getInstance();
		loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				// Success makes the token current and persists it, while error and cancel both
				// clear the current and the saved token to null.
				AccessToken accessToken = loginResult.getAccessToken();
				AccessToken.setCurrentAccessToken(accessToken);
				CommonUtils.saveAccessToken(getBaseContext(), accessToken);
			}

			@Override
			public void onError(FacebookException exception) {
				AccessToken.setCurrentAccessToken(null);
				CommonUtils.saveAccessToken(getBaseContext(), null);
			}

			@Override
			public void onCancel() {
				AccessToken.setCurrentAccessToken(null);
				CommonUtils.saveAccessToken(getBaseContext(), null);
			}
			
		});
	}

	
	@Override
	public void applicationPause() {

	}

	@Override
	public void applicationResume() {

	}

	public void myPhotos(View v) {
		if (!NoFastClick.preClick())
			return;
		
		trackPageView("/Facebook/MyPhotos");
		startActivityInSameTab(FacebookPhotoAlbumActivity.class, FacebookPhotoAlbumActivity.createArgs(null, null),
				"My Photos");
		NoFastClick.postClick();
	}

	public void myTaggedPhotos(View v) {
		if (!NoFastClick.preClick())
			return;
		trackPageView("/Facebook/MyTaggedPhotos");
		startActivityInSameTab(FacebookPhotosActivity.class, FacebookPhotosActivity.createArgs("me", null),
				"My Tagged Photos");
		NoFastClick.postClick();
	}

	public void friendsPhotos(View v) {
		if (!NoFastClick.preClick())
			return;
		trackPageView("/Facebook/FriendsPhotos");
		// The strings "photo" and "video" are the values FacebookFriendsActivity compares when a
		// friend row is tapped, so they must match exactly.
		startActivityInSameTab(FacebookFriendsActivity.class, FacebookFriendsActivity.createArgs("photo"),
				"Friends' Photos");
		NoFastClick.postClick();
	}

	public void myVideos(View v) {
		if (!NoFastClick.preClick())
			return;
		trackPageView("/Facebook/MyVideos");
		startActivityInSameTab(FacebookVideosActivity.class, FacebookVideosActivity.createArgs(null, null), "My Videos");
		NoFastClick.postClick();
	}

	public void myTaggedVideos(View v) {
		if (!NoFastClick.preClick())
			return;
		trackPageView("/Facebook/MyTaggedVideos");
		startActivityInSameTab(FacebookVideosActivity.class,
				FacebookVideosActivity.createArgs("TAGGED_VIDEOS", null), "My Tagged Videos");
		NoFastClick.postClick();
	}

	public void friendsVideos(View v) {
		if (!NoFastClick.preClick())
			return;
		trackPageView("/Facebook/FriendsVideos");
		startActivityInSameTab(FacebookFriendsActivity.class, FacebookFriendsActivity.createArgs("video"),
				"Friends' Videos");
		NoFastClick.postClick();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		Log.d(TAG, "onActivityResult");
		
		// The manager is null unless login was started in onCreate, and in that case results are
		// not forwarded.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
