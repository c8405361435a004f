/*
 * Keeps one shared MoPub interstitial ad and passes its load, failure and dismissal events to
 * native code. init creates the singleton on the first call, or destroys the previous ad on later
 * calls. It then builds a new interstitial for the given activity, registers the singleton as its
 * listener and starts loading. showAd displays the ad only when the singleton exists and the ad
 * reports ready. After a dismissal, native code is told the ad completed and the next ad starts
 * loading on the same interstitial. reload and release use the instance without a null check, so
 * init must have run first.
 */
package it.ralletix.sbk16;

import android.app.Activity;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class VideoAdManager implements MoPubInterstitial.InterstitialAdListener
{
	/**
	 * Ad unit id given to every interstitial that init and reload create.
	 */
	private static String 		AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";
	
	/**
	 * Null until init runs and again after release; isActive reports exactly this.
	 */
	private static VideoAdManager instance = null;
	public MoPubInterstitial interstitialAd;
	
    //------------------------------------------------------------------------------------

    static public void init(Activity i_pActivity)
    {
				// Initialize AdManager.
		if (instance == null)
		{
			instance = new VideoAdManager();
		}
		else if (instance.interstitialAd != null)
		{
			instance.interstitialAd.destroy();
		}

		Log.i("FatCat", "Java: CREATE VIDEO INTERSTITIAL");

		instance.interstitialAd = new MoPubInterstitial(i_pActivity, AD_UNIT_ID);
		// The singleton itself is the listener, so the overrides below reach the native hooks.
		instance.interstitialAd.setInterstitialAdListener(instance);

		Log.i("FatCat", "Java: LOAD VIDEO INTERSTITIAL");

	    instance.interstitialAd.load();
	}

    //------------------------------------------------------------------------------------

    static public boolean isActive()
    {
		return instance != null;
	}
	
    //------------------------------------------------------------------------------------

	static public void reload(Activity i_pActivity)
	{
	    Log.i("FatCat", "Java: VIDEO AD MANAGER RELOAD");

	    // Same create, listen and load steps as init, but the old ad is always destroyed first.
	    instance.interstitialAd.destroy();
		instance.interstitialAd = new MoPubInterstitial(i_pActivity, AD_UNIT_ID);
		instance.interstitialAd.setInterstitialAdListener(instance);
	    instance.interstitialAd.load();
	}

	//------------------------------------------------------------------------------------

	static public void release()
	{
		Log.i("FatCat", "Java: VIDEO AD MANAGER RELEASED");
		instance.interstitialAd.destroy();		
		
		// Once instance is cleared, isActive returns false and showAd does nothing until init runs
		// again.
		instance = null;
	}

    //------------------------------------------------------------------------------------

    static public void showAd()
    {
		if (isActive())
		{			
			// If the ad has not loaded yet, the call does nothing and native code gets no
			// callback.
			if (instance.interstitialAd.isReady())
			{
				Log.i("FatCat", "Java: SHOW VIDEO INTERSTITIAL AD");
				instance.interstitialAd.show();
			}
		}
	}
	
    //------------------------------------------------------------------------------------

	public static native void setVideoAdvCompleted(); 	// Native Callback
	public static native void setVideoAdvFailed(); 		// Native Callback.
	public static native void setVideoAdvReady(); 		// Native Callback.

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial)
	{
		Log.i("FatCat", "Java: VIDEO INTERSTITIAL AD READY");
		// Native code learns that an ad can now be shown.
		setVideoAdvReady();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
	{
		Log.i("FatCat", "Java: VIDEO INTERSTITIAL FAILED TO LOAD");
		// The failure is only reported; nothing here retries the load.
		setVideoAdvFailed();
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial)
	{
		Log.i("FatCat", "Java: VIDEO INTERSTITIAL SHOWN");
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial)
	{
		Log.i("FatCat", "Java: VIDEO INTERSTITIAL CLICKED");
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial)
	{
		Log.i("FatCat", "Java: VIDEO INTERSTITIAL DISMISSED");	
		// Completion is reported on dismissal, not when the ad is shown. The load that follows
		// prepares the next ad on the same interstitial.
		setVideoAdvCompleted();
  		
  		instance.interstitialAd.load();
	}
}
