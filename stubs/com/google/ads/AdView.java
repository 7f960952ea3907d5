// Stand-in for the AdMob banner view, whose SDK no registry serves: it never loads an ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isReady() {
		return false;
	}
}
