// Stand-in for the Facebook Android SDK 4.x (com.facebook.login, the aar's Google-Maven
// dependencies are not served): sign-in without a Facebook app or web page. A login signs in the
// stand-in user: its token (STANDIN_USER_TOKEN) is sent to GET https://graph.facebook.com/me,
// whose "id" becomes the token's user id. The result reaches the registered callback on the main
// thread (onSuccess, or onError when the Graph host does not answer with an id); the new token
// becomes the current one, as in the SDK.
package com.facebook.login;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

public class LoginManager {

	/** The access token of the stand-in user that every login signs in. */
	public static final String STANDIN_USER_TOKEN = "standin-user-token";

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final Set<String> granted = permissions != null ? new HashSet<String>(permissions) : new HashSet<String>();
		final FacebookCallback<LoginResult> cb = callback;
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread("LoginManager") {
			public void run() {
				AccessToken probe = new AccessToken(STANDIN_USER_TOKEN, FacebookSdk.getApplicationId(), null, granted, null,
						AccessTokenSource.WEB_VIEW, null, null);
				GraphRequest me = GraphRequest.newGraphPathRequest(probe, "me", null);
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id");
				me.setParameters(parameters);
				GraphResponse response = me.executeAndWait();
				JSONObject json = response.getJSONObject();
				final String userId = json != null ? json.optString("id", null) : null;
				mainHandler.post(new Runnable() {
					public void run() {
						if (userId == null) {
							if (cb != null) {
								cb.onError(new FacebookException("Login failed: the Graph host gave no user id"));
							}
							return;
						}
						AccessToken token = new AccessToken(STANDIN_USER_TOKEN, FacebookSdk.getApplicationId(), userId, granted,
								null, AccessTokenSource.WEB_VIEW, null, null);
						AccessToken.setCurrentAccessToken(token);
						if (cb != null) {
							cb.onSuccess(new LoginResult(token, granted, new HashSet<String>()));
						}
					}
				});
			}
		}.start();
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
