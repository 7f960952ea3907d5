// Stand-in for the Smaato banner view, whose SDK no registry serves: it delivers no banner, so
// its listeners are never called.
package com.smaato.soma;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View {

	private final AdSettings adSettings = new AdSettings();

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdSettings getAdSettings() {
		return adSettings;
	}

	public void setLocationUpdateEnabled(boolean enabled) {
	}

	public void asyncLoadNewBanner() {
	}

	public void addAdListener(AdListenerInterface listener) {
	}
}
