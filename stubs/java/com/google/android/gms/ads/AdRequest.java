// Stand-in for Google Play services ads (com.google.android.gms.ads, not served on Maven Central):
// an ad request; it carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
