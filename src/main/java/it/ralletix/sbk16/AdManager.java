/*
 * Shows MoPub interstitial ads and handles privacy consent through static methods that all act on
 * one shared instance. init creates the instance once, stores the activity, starts SDK
 * initialization and subscribes to consent changes. When initialization finishes, its listener
 * loads the consent dialog if one is needed and, if fine-location permission is already held,
 * creates and loads the first interstitial. loadAd and reload replace the current ad, destroying
 * the old one first, and showAd either shows a ready ad or calls the native notifyAdLoadFailed.
 * The instance is its own ad listener, so a dismissed ad starts loading the next one, and init
 * must run before the other static calls.
 */
package it.ralletix.sbk16;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class AdManager implements MoPubInterstitial.InterstitialAdListener
{
    /**
     * The single live interstitial. It is replaced by loadAd, reload and the SDK-init listener,
     * and reloaded in onInterstitialDismissed.
     */
    public MoPubInterstitial interstitialAd;
    private PersonalInfoManager mPersonalInfoManager;

    /**
     * Created by init and set back to null by release; isActive reports whether it exists.
     */
    private static AdManager instance = null;
    /**
     * Implemented in native code; showAd calls it whenever an instance exists but no ready ad can
     * be shown.
     */
    public static native void notifyAdLoadFailed();

    private Activity mActivity;
    private static String AD_UNIT_ID_TABLET = "YOUR_AD_UNIT_ID";
    private static String AD_UNIT_ID_PHONE = "YOUR_AD_UNIT_ID";

    /**
     * Request code that identifies the location permission request when its result is delivered
     * back to the activity.
     */
    public final static int PERMISSION_GRANT_FINE_LOCATION = 123864;

    public static void init(Activity activity)
    {

        // A second init keeps the existing instance and its ad, but replaces the activity and
        // starts SDK initialization again.
        if (instance == null)
            instance = new AdManager();

        instance.mActivity = activity;
        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(AD_UNIT_ID_PHONE).build();

        // No interstitial is created here; the listener from initSdkListener creates it once the
        // SDK reports that initialization has finished.
        MoPub.initializeSdk(instance.mActivity, sdkConfiguration, instance.initSdkListener());

        instance.mPersonalInfoManager = MoPub.getPersonalInformationManager();
        // The manager may be null, and then consent changes are not subscribed and
        // ShowConsentDialog does nothing.
        if (instance.mPersonalInfoManager != null)
        {
            instance.mPersonalInfoManager.subscribeConsentStatusChangeListener(instance.initConsentChangeListener());
        }

    }

    /**
     * Returns whether the permission is held right now. When it is not, the user is asked and
     * false is returned, so the SDK-init listener skips creating the interstitial.
     */
    public static boolean initPermissions(Activity activity)
    {
        boolean hasPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission)
        {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_GRANT_FINE_LOCATION);
        }
        return hasPermission;
    }

    /**
     * id is the ad unit to load. The old ad is destroyed before it is replaced, so only one
     * interstitial is alive at a time.
     */
    public static void loadAd(Activity activity,String id)
    {
        if (instance.interstitialAd != null)
            instance.interstitialAd.destroy();
        instance.interstitialAd = new MoPubInterstitial(activity, id);
        instance.interstitialAd.setInterstitialAdListener(instance);
        instance.interstitialAd.load();
    }

    public static boolean isActive()
    {
        return instance != null;
    }

    /**
     * Destroys the current interstitial, if there is one, before replacing it.
     */
    public static void reload(Activity activity)
    {
        Log.i("FatCat", "Java: AD MANAGER RELOAD");
        if (instance.interstitialAd != null)
            instance.interstitialAd.destroy();

        // Same steps as loadAd, but always with AD_UNIT_ID_PHONE.
        instance.interstitialAd = new MoPubInterstitial(activity, AD_UNIT_ID_PHONE);
        instance.interstitialAd.setInterstitialAdListener(instance);
        instance.interstitialAd.load();


    }

    public static void release()
    {
        Log.i("FatCat", "Java: AD MANAGER RELEASED");
        if (instance.interstitialAd != null)
            instance.interstitialAd.destroy();
        // After this, isActive is false and showAd returns true without showing or notifying
        // anything.
        instance = null;
    }

    public static boolean showAd()
    {
        // Starts true, so with no instance the caller gets true. It is false only when an instance
        // exists but has no ad, or its ad is not ready.
        boolean isAdShown = true;

        if (isActive())
        {
            if (instance.interstitialAd != null && instance.interstitialAd.isReady())
            {
                Log.i("FatCat", "Java: SHOW INTERSTITIAL AD");
                instance.interstitialAd.show();
            }
            else
            {
                // Tells the native side that nothing can be shown; the caller also gets false
                // back.
                notifyAdLoadFailed();
                isAdShown = false;
            }
        }
        return isAdShown;
    }

    public static void ShowConsentDialog()
    {
        // Shows only a dialog that has already loaded; the SDK-init and consent-change listeners
        // load it when the manager asks for one.
        if ((instance.mPersonalInfoManager != null) && (instance.mPersonalInfoManager.isConsentDialogReady()))
        {
            instance.mPersonalInfoManager.showConsentDialog();
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial)
    {
        Log.i("FatCat", "Java: INTERSTITIAL AD READY");
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
    {
        Log.i("FatCat", "Java: INTERSTITIAL FAILED TO LOAD");
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial)
    {
        Log.i("FatCat", "Java: INTERSTITIAL SHOWN");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial)
    {
        Log.i("FatCat", "Java: INTERSTITIAL CLICKED");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial)
    {
        Log.i("FatCat", "Java: INTERSTITIAL DISMISSED");
        // Loads the next ad on the same object, so a later showAd can find it ready without a new
        // loadAd.
        instance.interstitialAd.load();
    }


    private SdkInitializationListener initSdkListener()
    {
        return new SdkInitializationListener()
        {
            @Override
            public void onInitializationFinished()
            {
                Log.i("FatCat", "MoPub SDK initialized.");
                // The manager was read in init right after initializeSdk was called, so it may
                // still be null here, and then no consent dialog is loaded.
                if ((instance.mPersonalInfoManager != null) && instance.mPersonalInfoManager.shouldShowConsentDialog())
                {
                    instance.mPersonalInfoManager.loadConsentDialog(instance.initDialogLoadListener());
                }

                // The interstitial is only created once location permission is granted
                if ( initPermissions(instance.mActivity) )
                {
                    Log.i("FatCat", "Java: CREATE INTERSTITIAL");
                    instance.interstitialAd = new MoPubInterstitial(instance.mActivity, AD_UNIT_ID_PHONE);
                    instance.interstitialAd.setInterstitialAdListener(instance);

                    Log.i("FatCat", "Java: LOAD INTERSTITIAL");
                    instance.interstitialAd.load();
                }
            }
        };
    }

    private ConsentStatusChangeListener initConsentChangeListener()
    {
        return new ConsentStatusChangeListener()
        {
            @Override
            public void onConsentStateChange(@NonNull ConsentStatus oldConsentStatus, @NonNull ConsentStatus newConsentStatus, boolean canCollectPersonalInformation)
            {
                Log.i("MoPub", "Consent: " + newConsentStatus.name());
                // Uses the fields of the instance this listener was created on, so each consent
                // change reloads the dialog while the manager still asks for one.
                if ((mPersonalInfoManager != null && mPersonalInfoManager.shouldShowConsentDialog()))
                {
                    mPersonalInfoManager.loadConsentDialog(initDialogLoadListener());
                }
            }
        };
    }

    private ConsentDialogListener initDialogLoadListener()
    {
        // Both callbacks only log; showing the loaded dialog is left to ShowConsentDialog.
        return new ConsentDialogListener() {
            @Override
            public void onConsentDialogLoaded()
            {
                Log.i("FatCat", "Consent dialog loaded.");
            }

            @Override
            public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode)
            {
                Log.i("FatCat", "Consent dialog failed to load.");
            }
        };
    }
}
