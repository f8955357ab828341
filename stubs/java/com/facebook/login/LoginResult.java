// Stand-in for the Facebook Android SDK 4.x (com.facebook.login, the aar's Google-Maven
// dependencies are not served): the outcome of a successful login.
package com.facebook.login;

import java.util.Set;

import com.facebook.AccessToken;

public class LoginResult {

	private final AccessToken accessToken;
	private final Set<String> recentlyGrantedPermissions;
	private final Set<String> recentlyDeniedPermissions;

	public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions) {
		this.accessToken = accessToken;
		this.recentlyGrantedPermissions = recentlyGrantedPermissions;
		this.recentlyDeniedPermissions = recentlyDeniedPermissions;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public Set<String> getRecentlyGrantedPermissions() {
		return recentlyGrantedPermissions;
	}

	public Set<String> getRecentlyDeniedPermissions() {
		return recentlyDeniedPermissions;
	}
}
