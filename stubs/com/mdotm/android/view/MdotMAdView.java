// Stand-in for the MdotM banner view, whose SDK no registry serves: every banner request fails.
package com.mdotm.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mdotm.android.listener.MdotMAdEventListener;
import com.mdotm.android.model.MdotMAdRequest;

public class MdotMAdView extends View {

	public MdotMAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadBannerAd(MdotMAdEventListener listener, MdotMAdRequest request) {
		listener.onFailedToReceiveBannerAd();
	}
}
