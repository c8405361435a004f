/*
 * Stand-in for the MoPub SDK's entry point (the ad service's servers are gone): initializeSdk makes the
 * consent manager and finishes at once, reporting it on the main thread.
 */
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub
{
    private static PersonalInfoManager personalInfoManager = null;

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener listener)
    {
        if (personalInfoManager == null)
            personalInfoManager = new PersonalInfoManager(context);
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }

    public static PersonalInfoManager getPersonalInformationManager()
    {
        return personalInfoManager;
    }
}
