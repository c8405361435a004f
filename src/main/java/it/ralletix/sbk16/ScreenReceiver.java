package it.ralletix.sbk16;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks whether the screen is locked: SCREEN_OFF locks it, USER_PRESENT (the user unlocked the
 * device) unlocks it and tells Launcher.
 */
public class ScreenReceiver extends BroadcastReceiver
{
	private static boolean s_bLocked = false;

	public static boolean IsLocked()
	{
		return s_bLocked;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
		{
			s_bLocked = true;
		}
		else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
		{
			s_bLocked = false;
			Launcher.onScreenUnlock();
		}
	}
}
