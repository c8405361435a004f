// Stand-in for the APK expansion downloader library's DownloaderService: the download service. Its licence
// check against the licence server always refuses, so it downloads nothing and tells every client that
// updates its messenger the state STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service
{
	private int mState;

	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				msg.replyTo.send(Message.obtain(null, 0, mState, 0));
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public void onCreate()
	{
		super.onCreate();
		// the licence server refuses every check
		mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mServiceMessenger.getBinder();
	}
}
