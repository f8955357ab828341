// Stand-in for the Facebook Android SDK 4.x (com.facebook, the aar's Google-Maven dependencies
// are not served): the result callback of a login.
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
