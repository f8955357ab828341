// Stand-in for Google Play services ads (com.google.android.gms.ads, not served on Maven Central):
// a banner view that loads no ad; it keeps the size of its AdSize and stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "ad request for unit " + adUnitId + " (no ads in this build)");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		int w = resolveSize((int) (adSize.getWidth() * density), widthMeasureSpec);
		int h = resolveSize((int) (adSize.getHeight() * density), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}
}
