// Stand-in for the APK expansion downloader library's DownloaderClientMarshaller: starts the download
// service while the expansion files are missing, and gives the client stub that binds the service (and
// unbinds it) and hands the states it sends to the client.
package com.google.android.vending.expansion.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

import com.android.vending.expansion.zipfile.APKExpansionSupport;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	/**
	 * notificationClient is what the download's notification would open (Launcher's PendingIntent, or the
	 * alarm's Intent); this stand-in shows no notification.
	 */
	public static int startDownloadServiceIfRequired(Context context, Parcelable notificationClient, Class<?> serviceClass) throws NameNotFoundException
	{
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		if (APKExpansionSupport.getAPKExpansionFiles(context, versionCode, versionCode).length > 0)
		{
			return NO_DOWNLOAD_REQUIRED;
		}
		context.startService(new Intent(context, serviceClass));
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					client.onDownloadStateChanged(msg.arg1);
				}
			});

			private final ServiceConnection mConnection = new ServiceConnection()
			{
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				public void onServiceDisconnected(ComponentName className)
				{
				}
			};

			public Messenger getMessenger()
			{
				return mMessenger;
			}

			public void connect(Context c)
			{
				c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect(Context c)
			{
				c.unbindService(mConnection);
			}
		};
	}
}
