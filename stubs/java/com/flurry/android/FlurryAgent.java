/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (the served releases lack this API): each event is
 * logged with android.util.Log (tag FlurryAgent) while logging is enabled; nothing goes to a server.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent
{
    private static boolean logEnabled = true;

    public static void setLogEnabled(boolean enabled)
    {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey)
    {
        log("init(" + apiKey + ")");
    }

    public static void logEvent(String eventId)
    {
        log("logEvent(" + eventId + ")");
    }

    public static void logEvent(String eventId, Map<String, String> parameters)
    {
        log("logEvent(" + eventId + ", " + parameters + ")");
    }

    private static void log(String message)
    {
        if (logEnabled)
            Log.i("FlurryAgent", message);
    }
}
