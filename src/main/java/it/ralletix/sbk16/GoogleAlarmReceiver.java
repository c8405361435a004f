/*
 * Handles alarms scheduled by the expansion-file downloader by restarting DownloaderGoogle when a
 * download is still required.
 */
package it.ralletix.sbk16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class GoogleAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, DownloaderGoogle.class);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A package lookup failure is only printed, and no download is started.
            e.printStackTrace();
        }
    }
}
