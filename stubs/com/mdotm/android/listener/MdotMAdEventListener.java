// Stand-in for the MdotM ad listener, whose SDK no registry serves.
package com.mdotm.android.listener;

public interface MdotMAdEventListener {
	void onReceiveBannerAd();

	void onFailedToReceiveBannerAd();

	void onBannerAdClick();

	void onDismissScreen();

	void onFailedToReceiveInterstitialAd();

	void onInterstitialAdClick();

	void onInterstitialDismiss();

	void onLeaveApplicationFromBanner();

	void onLeaveApplicationFromInterstitial();

	void onReceiveInterstitialAd();

	void willShowInterstitial();

	void didShowInterstitial();
}
