// Stand-in for the Facebook Android SDK 4.x (com.facebook, the aar's Google-Maven dependencies
// are not served): where an access token came from.
package com.facebook;

public enum AccessTokenSource {
	NONE, FACEBOOK_APPLICATION_WEB, FACEBOOK_APPLICATION_NATIVE, WEB_VIEW, CHROME_CUSTOM_TAB, TEST_USER, CLIENT_TOKEN
}
