// The Robolectric host's part (the phone's WebView, which Robolectric only records): each page is loaded over
// HTTP(S) on a thread of its own; a redirect goes through the WebViewClient's shouldOverrideUrlLoading as on a
// phone, and each page it finishes (an error page too) is reported to onPageFinished on the main thread.
package com.calvinix.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

	@RealObject
	private WebView real;

	@Implementation
	protected void loadUrl(final String url) {
		super.loadUrl(url);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread("HostWebView") {
			public void run() {
				String location = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setInstanceFollowRedirects(false);
					if (c.getResponseCode() / 100 == 3 && c.getHeaderField("Location") != null)
						location = new URL(new URL(url), c.getHeaderField("Location")).toString();
					c.disconnect();
				} catch (IOException e) {
					// an error page: finished all the same
				}
				final String redirect = location;
				main.post(new Runnable() {
					public void run() {
						WebViewClient client = getWebViewClient();
						if (redirect != null) {
							if (client == null || !client.shouldOverrideUrlLoading(real, redirect))
								real.loadUrl(redirect);
						} else if (client != null) {
							client.onPageFinished(real, url);
						}
					}
				});
			}
		}.start();
	}
}
