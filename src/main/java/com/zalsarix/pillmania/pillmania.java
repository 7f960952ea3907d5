/*
 * Hosts the game screen: it sets up a fullscreen window, finds the game view and its drawing
 * thread, starts loading three banner ads and hands each banner, with a text view, to the game
 * view. Lifecycle calls are forwarded to the thread: pausing saves data and then pauses, saving
 * instance state writes into the bundle, and a bundle present at creation is restored once the
 * views are wired. Key presses go to the game view first. An inner listener records on the game
 * view whether one of the banners arrived.
 */
package com.zalsarix.pillmania;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.mdotm.android.listener.MdotMAdEventListener;
import com.mdotm.android.model.MdotMAdRequest;
import com.mdotm.android.utils.MdotMAdSize;
import com.mdotm.android.view.MdotMAdView;
import com.smaato.soma.AdDimension;
import com.smaato.soma.BannerView;

public class pillmania extends Activity {
	
    /** The view responsible for running the drawing thread */
    private pillmaniaView mpillmaniaView;

	/** A handle to the thread that's actually running the animation. */
	private pillmaniaView.pillmaniaThread mpillmaniaThread;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    return true;
    }
    
    /*
     * Event Handler for clicking on one of the menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
        
        }
        return false;
    }
		
    /** Invoked during init to give the Activity a chance to set up its Views. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features and flags are set before setContentView, as the window needs them before
        // its content is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The volume keys then change the music stream, the one the game sounds play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The layout must be inflated first, because the findViewById calls below look up views
        // inside it.
        setContentView(R.layout.main);
        // Get an instance of the Screen
        mpillmaniaView = findViewById(R.id.pillmania);
        // And its thread
        mpillmaniaThread=mpillmaniaView.getThread();
        // set up the text field
        TextView tv = findViewById(R.id.text);
        AdView ad = findViewById(R.id.ad);
        
        AdRequest adr = new AdRequest();

        ad.loadAd(adr);
        // The same text view is passed along with each of the three banners.
        mpillmaniaView.setAdmobView(tv,ad);

		BannerView mBanner = findViewById(R.id.bannerView);
		mBanner.getAdSettings().setPublisherId(0);		//ADD Your publisher ID here
		mBanner.getAdSettings().setAdspaceId(0);	//ADD your Adspace ID here
		mBanner.setLocationUpdateEnabled(true);
		mBanner.getAdSettings().setAdDimension(AdDimension.DEFAULT);
		mBanner.asyncLoadNewBanner();
		
        mpillmaniaView.setSmaatoView(tv,mBanner);
        
        // get a mdotm ad!
        MdotMAdView mdotmAdView= findViewById(R.id.mdotm_ad_view);
		MdotMAdRequest mdotmAdRequest = new MdotMAdRequest();
		mdotmAdRequest.setAppKey("YOUR_MDOTM_APP_KEY");
		mdotmAdRequest.setAdSize(MdotMAdSize.BANNER_300_50);
		mdotmAdRequest.setEnableCaching(true);	
		mdotmAdRequest.setAdRefreshInterval(30);
		// Created here and used only as the listener for this banner; its callbacks just set or
		// clear mdotmAdLoaded on the game view.
		MdotMAndroidSDKActivity mdotmEventlistener = new MdotMAndroidSDKActivity();
		mdotmAdView.loadBannerAd(mdotmEventlistener, mdotmAdRequest); 
		mpillmaniaView.setMdotmView(tv,mdotmAdView);
		
        // A bundle is present only when the activity is recreated after onSaveInstanceState; on a
        // fresh start the thread keeps the state the view gave it.
        if (savedInstanceState != null)
            mpillmaniaThread.restoreState(savedInstanceState);	// only called restoring the automatically saved state
        
    } // create
		
    protected void onPause() {
        super.onPause();
        // Game data is saved first, then the thread is paused, each time the activity leaves the
        // foreground.
        mpillmaniaView.getThread().saveData();
        mpillmaniaView.getThread().pause(); // pause game when activity pauses
        
    }
		    
    protected void onStop() {
        
    	System.exit(1);
        super.onStop();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the thread's state into the bundle that onCreate later hands to restoreState.
        mpillmaniaThread.saveState(outState);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    
    	// The game view sees each key first; only keys it does not take reach the default Activity
    	// handling, and keys it takes return false here.
    	if (!(mpillmaniaView.onKeyDown(keyCode, msg))) 
    		return super.onKeyDown(keyCode, msg);
    	return(false);
    	}
    	
    public class MdotMAndroidSDKActivity extends Activity implements MdotMAdEventListener
    {
    	/**
    	 * Sets the flag on the game view when a banner arrives; a failed load clears the same
    	 * flag.
    	 */
    	public void onReceiveBannerAd()
    	{
    	    Log.w("mDotM", "Received Banner!");
    	    mpillmaniaView.mdotmAdLoaded = true;
    	}
    	
    	public void onFailedToReceiveBannerAd()
    	{
    	    Log.w("mDotM", "Banner Error");
    	    mpillmaniaView.mdotmAdLoaded=false;
    	}
    	
    	@Override
    	public void onBannerAdClick() {}
    	@Override
    	public void onDismissScreen() {}
	    @Override
	    public void onFailedToReceiveInterstitialAd(){}
	    @Override
	    public void onInterstitialAdClick(){}
	    @Override
	    public void onInterstitialDismiss(){}
	    @Override
	    public void onLeaveApplicationFromBanner(){}
	    @Override
	    public void onLeaveApplicationFromInterstitial(){}
	    @Override
	    public void onReceiveInterstitialAd(){}
	    @Override
	    public void willShowInterstitial(){}
	    @Override
	    public void didShowInterstitial(){}
	    
    }
}
