/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the services count as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
    public static int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }

    public static String getErrorString(int errorCode)
    {
        return "status " + errorCode;
    }
}
