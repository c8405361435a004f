/*
 * Exercises the Launcher's dialogs, screen-lock tracking, voucher prompts and scheduled local
 * notifications under Robolectric. Before each test the host is installed, the stub server folder
 * is served, and the Launcher is launched and settled. Dialog buttons are pressed on the latest
 * AlertDialog, and the main looper is idled so their handlers run before any assertion.
 * Notification tests schedule through Launcher.ScheduleNotification, fire the shadow
 * AlarmManager's next alarm by sending its PendingIntent, and read the posted notification by id
 * from the shadow NotificationManager.
 */
package it.ralletix.sbk16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import it.ralletix.sbk16.host.Host;

import java.io.File;
import java.security.Permission;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The exit dialog, the screen lock, the voucher and the local notification on a Launcher that installed
 * the studio's data pack, as the engine and the system call it, then the notification's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsScreenLockAndNotificationsTest
{
	private Application app;
	private ActivityController<Launcher> controller;

	/**
	 * Each test starts from a freshly launched, settled Launcher that has installed the stub
	 * server's data pack.
	 */
	@Before
	public void start() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		Host.install();
		Host.serve(new File("stubs/server"));
		controller = Host.launch();
		Host.settle();
	}

	/**
	 * The dialog is returned so the caller can check isShowing after the click's handlers have run
	 * on the idled main looper.
	 */
	private static AlertDialog click(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Takes the next recorded activity start off the shadow's queue, so each call consumes one
	 * request and returns null once none remain.
	 */
	private Intent front()
	{
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	@Test
	public void exitDialog() throws Exception
	{
		// Two requests in a row must produce a single start; the second front() call sees an empty
		// queue because the first one consumed that start.
		Launcher.showExitDialog();
		Launcher.showExitDialog();
		Intent front = front();
		assertEquals(Launcher.class.getName(), front.getComponent().getClassName());
		assertNull("one request at a time", front());
		// The system brings the singleTask Launcher to the front.
		controller.pause().newIntent(front).resume();
		// Settling after the new intent lets the dialog appear before the screen dump is read.
		Host.settle();
		assertTrue(Host.screen(), Host.screen().contains("dialog: message='Do you really want to quit?' [Yes] [No]"));
		// No closes the dialog and leaves the activity running.
		assertFalse(click(AlertDialog.BUTTON_NEGATIVE).isShowing());
		assertFalse(controller.get().isFinishing());

		Launcher.showExitDialog();
		controller.pause().newIntent(front()).resume();
		Host.settle();
		// The security manager allows every permission but turns System.exit into a
		// SecurityException that carries the status, so Yes is caught instead of ending the test
		// JVM; the finally block removes it again.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission permission)
			{
			}

			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			click(AlertDialog.BUTTON_POSITIVE);
			fail("Yes ends the process");
		}
		catch (SecurityException e)
		{
			assertEquals("exit 0", e.getMessage());
		}
		finally
		{
			System.setSecurityManager(null);
		}
		// Yes also finishes the activity, which is checked once the exit attempt has been caught.
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void screenLock()
	{
		// Broadcasts are sent through the application, and settling delivers them to
		// ScreenReceiver before the lock state is read.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.settle();
		assertTrue(ScreenReceiver.IsLocked());
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Host.settle();
		assertFalse(ScreenReceiver.IsLocked());
		// The unlock notice must be the most recent entry logged under the FatCat tag after
		// user-present.
		assertEquals("Java: onScreenUnlock", ShadowLog.getLogsForTag("FatCat").get(ShadowLog.getLogsForTag("FatCat").size() - 1).msg);
	}

	@Test
	public void voucher() throws Exception
	{
		assertEquals("YOUR_VOUCHER_PRIVATE_KEY", Launcher.getPrivateKey());
		// Title and message arrive as Windows-1252 bytes, as the engine passes them; the asserts
		// require è to decode back to the same character.
		Launcher.showVoucherRequest("Codice sconto".getBytes("Windows-1252"), "Inserisci il codice \u00e8 qui".getBytes("Windows-1252"));
		Host.settle();
		AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Codice sconto", shadowOf(request).getTitle());
		assertEquals("Inserisci il codice \u00e8 qui", shadowOf(request).getMessage());
		((EditText) shadowOf(request).getView()).setText("SBK-2016");
		click(AlertDialog.BUTTON_POSITIVE);
		List<String> log = Host.engineLog();
		// OK hands the typed code to the engine as its latest call.
		assertEquals("notifyVoucherCode(SBK-2016)", log.get(log.size() - 1));

		// The euro sign is in Windows-1252 but not in ISO-8859-1, so this message only matches if
		// the bytes are decoded as Windows-1252.
		Launcher.showVoucherError("Errore".getBytes("Windows-1252"), "Codice non valido \u20ac".getBytes("Windows-1252"));
		Host.settle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals("Errore", shadowOf(error).getTitle());
		assertEquals("Codice non valido \u20ac", shadowOf(error).getMessage());
	}

	/**
	 * Shifts the current date and time by a number of days, so a negative count gives a past day;
	 * the time of day stays the current one.
	 */
	private static Calendar day(int fromToday)
	{
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, fromToday);
		return day;
	}

	/**
	 * Calendar.MONTH counts from 0 while the Launcher takes the month from 1, so March
	 * (Calendar.MONTH 2) is passed as 3.
	 */
	private static void schedule(String link, int id, Calendar day)
	{
		Launcher.ScheduleNotification("Gara", "Nuova pista", link, id, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Sends the next alarm's PendingIntent directly and settles so the service can post. It then
	 * looks the notification up by id, which gives null if nothing was posted under it.
	 */
	private Notification alarmGoesOff(int id) throws Exception
	{
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		Host.settle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void localNotification() throws Exception
	{
		Calendar day = day(3);
		schedule("http://127.0.0.1/news", 7, day);
		// Peeking leaves the alarm queued, so alarmGoesOff can still take and fire it.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// The expected trigger is 13:10:00 local time on the scheduled day. For example, day(3)
		// taken at 09:42:17 becomes 13:10:00 three days later, and dividing both values by 1000
		// drops the milliseconds.
		day.set(Calendar.HOUR_OF_DAY, 13);
		day.set(Calendar.MINUTE, 10);
		day.set(Calendar.SECOND, 0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(day.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
		Notification notification = alarmGoesOff(7);
		assertEquals("Gara", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Nuova pista", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification views the link through ACTION_VIEW, with the link as its data.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("http://127.0.0.1/news", tap.getDataString());
	}

	@Test
	public void notificationWithoutLinkOpensTheGameAndNoneForAPastDayOrARestart() throws Exception
	{
		// A date that has already passed schedules no alarm at all.
		schedule("", 8, day(-1));
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		schedule("", 8, day(1));
		// With an empty link, the tap targets the Launcher instead of a view intent.
		Intent tap = shadowOf(alarmGoesOff(8).contentIntent).getSavedIntent();
		assertEquals(Launcher.class.getName(), tap.getComponent().getClassName());
		// The system restarts the sticky service with no intent after killing its process.
		Host.service(NotificationService.class).onStartCommand(null, Service.START_FLAG_RETRY, 99);
		// The restart with a null intent posts nothing new, so only the notification from id 8
		// remains.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
	}
}
