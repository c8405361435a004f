/*
 * Posts a notification built from the extras of each intent that starts this service: a title, a
 * text, an optional link and an id. Tapping the notification opens the link when one is given and
 * the game's Launcher otherwise, and the tap also dismisses it.
 */
package it.ralletix.sbk16;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

public class NotificationService extends Service
{
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// A restart after the process was killed brings no intent, and nothing to post.
		if (intent == null)
		{
			return;
		}

		String msgTitle = "";
		String msgContent = "";
		String msgLink = "";
		// With no extras, the notification gets id 0 and empty title and text.
		int messageID = 0;

		Bundle extras = intent.getExtras();

		if (extras != null)
		{
			msgTitle = extras.getString("STRING_TITLE");
			msgContent = extras.getString("STRING_CONTENT");
			msgLink = extras.getString("LINK");

			// notify with an id already in use replaces that notification instead of adding a new
			// one.
			messageID = extras.getInt("NOTIFICATION_ID");
		}

		NotificationManager notifier = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// Open the link if one was given, otherwise bring up the game
		Intent notificationIntent;
		// getString returns null for a missing key, so both null and empty mean there is no link.
		if( msgLink == null || msgLink.isEmpty() )
		{
			notificationIntent = new Intent(getApplicationContext(), Launcher.class);
		}
		else
		{
			notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(msgLink));
		}
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Uses the fixed request code 0; notifications whose intents match share one
		// PendingIntent, which FLAG_UPDATE_CURRENT updates rather than keeping the old one.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity( getApplicationContext(), 0,
				notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder mBuilder = new Notification.Builder(getApplicationContext())
				.setContentTitle(msgTitle)
				.setContentText(msgContent)
				.setTicker(msgContent)
				.setSmallIcon(R.drawable.icon)
				.setContentIntent(pendingNotificationIntent)
				.setAutoCancel(true);

		Notification notification = mBuilder.build();
		notifier.notify(messageID, notification);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
