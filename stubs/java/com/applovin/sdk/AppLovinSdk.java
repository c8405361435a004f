/*
 * Stand-in for the AppLovin SDK's AppLovinSdk (an ad service): initialisation only logs, no server.
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk
{
    public static void initializeSdk(Context context)
    {
        Log.i("AppLovinSdk", "initialized for " + context.getPackageName());
    }
}
