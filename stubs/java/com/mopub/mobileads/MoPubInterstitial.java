/*
 * Stand-in for the MoPub SDK's MoPubInterstitial: load() readies a placeholder ad and posts
 * onInterstitialLoaded; show() reports shown, then dismissed (posted); destroy() unloads it and drops
 * whatever it had still to report.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial
{
    public interface InterstitialAdListener
    {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean ready = false;

    public MoPubInterstitial(Activity activity, String adUnitId)
    {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener)
    {
        this.listener = listener;
    }

    public void load()
    {
        handler.post(() -> {
            ready = true;
            listener.onInterstitialLoaded(this);
        });
    }

    public boolean isReady()
    {
        return ready;
    }

    public void show()
    {
        ready = false;
        handler.post(() -> {
            listener.onInterstitialShown(this);
            listener.onInterstitialDismissed(this);
        });
    }

    public void destroy()
    {
        ready = false;
        handler.removeCallbacksAndMessages(null);
    }
}
