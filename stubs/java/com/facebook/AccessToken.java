// Stand-in for the Facebook Android SDK 4.x (com.facebook, the aar's Google-Maven dependencies
// are not served): a Graph access token with its app and user, and the process-wide current token.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds a Graph token's fields and fills a null source, expiry or refresh time with a default, as
 * the SDK does. The current token is only a static field in this stub, so unlike the SDK, setting
 * it does not cache or broadcast it.
 */
public final class AccessToken {

	private static final Date MAX_DATE = new Date(Long.MAX_VALUE);

	private static AccessToken currentAccessToken;

	private final String token;
	private final String applicationId;
	private final String userId;
	private final Set<String> permissions;
	private final Set<String> declinedPermissions;
	private final AccessTokenSource source;
	private final Date expires;
	private final Date lastRefresh;

	public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
			Collection<String> declinedPermissions, AccessTokenSource accessTokenSource, Date expirationTime,
			Date lastRefreshTime) {
		this.token = accessToken;
		this.applicationId = applicationId;
		this.userId = userId;
		this.permissions = Collections.unmodifiableSet(permissions != null ? new HashSet<String>(permissions) : new HashSet<String>());
		this.declinedPermissions = Collections.unmodifiableSet(declinedPermissions != null ? new HashSet<String>(declinedPermissions) : new HashSet<String>());
		this.source = accessTokenSource != null ? accessTokenSource : AccessTokenSource.FACEBOOK_APPLICATION_WEB;
		this.expires = expirationTime != null ? expirationTime : MAX_DATE;
		this.lastRefresh = lastRefreshTime != null ? lastRefreshTime : new Date();
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public Set<String> getDeclinedPermissions() {
		return declinedPermissions;
	}

	public AccessTokenSource getSource() {
		return source;
	}

	public Date getExpires() {
		return expires;
	}

	public Date getLastRefresh() {
		return lastRefresh;
	}

	public String toString() {
		return "{AccessToken token:" + (token == null ? "null" : "ACCESS_TOKEN_REMOVED") + " userId:" + userId + " permissions:" + permissions + "}";
	}
}
