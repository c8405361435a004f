package it.ralletix.sbk16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm target set by Launcher.ScheduleNotification. It starts NotificationService with the same
 * extras, and the service posts the notification.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent serviceIntent = new Intent(context, NotificationService.class);
		serviceIntent.putExtras(intent);
		context.startService(serviceIntent);
	}
}
