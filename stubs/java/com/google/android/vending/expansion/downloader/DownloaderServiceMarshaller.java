// Stand-in for the APK expansion downloader library's DownloaderServiceMarshaller: a proxy that sends
// a client's calls to the download service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	public static IDownloaderService CreateProxy(final Messenger serviceMessenger)
	{
		return new IDownloaderService()
		{
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message msg = Message.obtain();
				msg.replyTo = clientMessenger;
				try
				{
					serviceMessenger.send(msg);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		};
	}
}
