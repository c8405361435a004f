/*
 * Stand-in for Google Play services' ConnectionResult: a status code and, for a failure the user can
 * resolve, the plain intent that startResolutionForResult starts for result.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult
{
    public static final int SUCCESS = 0;

    private final int statusCode;
    private final Intent resolution;

    public ConnectionResult(int statusCode, Intent resolution)
    {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public boolean hasResolution()
    {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
    {
        activity.startActivityForResult(resolution, requestCode);
    }

    @Override
    public String toString()
    {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
