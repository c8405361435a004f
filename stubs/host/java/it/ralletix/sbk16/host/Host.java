/*
 * Host part (Robolectric), not the app's code: what a device does around the app, for the start and the
 * tests. It installs the app (the manifest's permissions granted, its services and the Play Store's
 * billing stand-in bindable), serves the studio's data packs over HTTP on 127.0.0.1, launches the
 * MAIN/LAUNCHER intent, runs the main looper, the background tasks and the services the app starts, and
 * tells what the screen shows.
 */
package it.ralletix.sbk16.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.sun.net.httpserver.HttpServer;

import it.ralletix.sbk16.Launcher;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

public final class Host
{
	public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

	private static HttpServer server;
	private static File root;
	private static final Map<ComponentName, Service> services = new HashMap<>();
	private static int startId = 0;

	/**
	 * Installs the app as a device would; call it before Launcher is first used. Unless sbk16.localHost
	 * is already set, the data server starts on 127.0.0.1 and the setting points at it.
	 */
	public static void install() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// the device's shared storage volume (its Android/obb and Android/data folders)
		File storage = ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("storage").toString());
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		if (server == null && System.getProperty("sbk16.localHost") == null)
		{
			root = Files.createTempDirectory("sbk16-server").toFile();
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				File file = new File(root, exchange.getRequestURI().getPath());
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
				exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
				try (OutputStream out = exchange.getResponseBody())
				{
					// at a modest network's pace, so that the download popup can be seen counting
					for (int at = 0; body != null && at < body.length; at += 8192)
					{
						out.write(body, at, Math.min(8192, body.length - at));
						out.flush();
						sleep(20);
					}
				}
			});
			server.start();
			System.setProperty("sbk16.localHost", serverUrl());
		}
		for (ServiceInfo service : info.services)
		{
			bindable(new Intent().setClassName(app, service.name), new ComponentName(app, service.name));
		}
		Intent billing = new Intent(BILLING_BIND).setPackage("com.android.vending");
		ResolveInfo store = new ResolveInfo();
		store.serviceInfo = new ServiceInfo();
		store.serviceInfo.packageName = "com.android.vending";
		store.serviceInfo.name = StandInBillingService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(billing, store);
		bindable(billing, new ComponentName(app, StandInBillingService.class));
	}

	/** The data server's address, http://127.0.0.1:port. */
	public static String serverUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The folder the data server serves: a request for /SBK16/x.zip answers the file SBK16/x.zip in it. */
	public static File serverRoot()
	{
		return root;
	}

	public static void serve(File folder)
	{
		root = folder;
	}

	/** Launches the MAIN/LAUNCHER intent of the app: created, started, resumed, visible and focused. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Launcher> launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(main.getComponent().getClassName());
		return (ActivityController<Launcher>) (ActivityController<?>) Robolectric.buildActivity(activity, main).setup();
	}

	/** Runs the app until no background task or started service is left for a while (30 s at most). */
	public static void settle()
	{
		settle(() -> false);
	}

	/** The same, with watch asked after each round; it stops early when watch answers true. */
	public static void settle(BooleanSupplier watch)
	{
		run(watch, true, 30000);
	}

	/**
	 * Runs the main looper (its clock moving on), the background tasks and the services the app starts
	 * until done is true or the time is up; answers done.
	 */
	public static boolean settleUntil(BooleanSupplier done, long timeoutMs)
	{
		return run(done, false, timeoutMs);
	}

	private static boolean run(BooleanSupplier done, boolean untilQuiet, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		int quiet = 0;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			boolean started = runStartedServices();
			if (done.getAsBoolean())
			{
				return true;
			}
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			quiet = (started || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) ? 0 : quiet + 1;
			if (untilQuiet && quiet >= 10)
			{
				return false;
			}
			sleep(10);
		}
		return done.getAsBoolean();
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** The running instance of one of the app's services (created on first start or bind). */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls)
	{
		Application app = RuntimeEnvironment.getApplication();
		return (T) services.computeIfAbsent(new ComponentName(app, cls),
				cn -> Robolectric.buildService(cls, new Intent().setComponent(cn)).create().get());
	}

	/** What the engine stand-in was told, in order (its log, tag SBK16Android). */
	public static List<String> engineLog()
	{
		return log("SBK16Android");
	}

	/** The messages logged with a tag, in order. */
	public static List<String> log(String tag)
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Where the device keeps the app's main expansion file: main.<versionCode>.<package>.obb in the shared
	 * storage's Android/obb/<package>, whose folder is made.
	 */
	public static File obbFile() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		String name = app.getPackageName();
		int version = app.getPackageManager().getPackageInfo(name, 0).versionCode;
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + name + "/main." + version + "." + name + ".obb");
		obb.getParentFile().mkdirs();
		return obb;
	}

	/** What the screen shows: the launcher's popup (each view with an id) and the dialog on top. */
	public static String screen()
	{
		StringBuilder text = new StringBuilder();
		PopupWindow popup = popup();
		if (popup != null && popup.getContentView() != null)
		{
			text.append("popup:");
			describe(popup.getContentView(), text);
			text.append('\n');
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			text.append("dialog:");
			if (dialog instanceof AlertDialog)
			{
				text.append(" message='").append(shadowOf((AlertDialog) dialog).getMessage()).append('\'');
				for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
				{
					Button button = ((AlertDialog) dialog).getButton(which);
					if (button != null && button.getVisibility() == View.VISIBLE)
					{
						text.append(" [").append(button.getText()).append(']');
					}
				}
			}
			text.append('\n');
		}
		return text.toString();
	}

	/** The launcher's popup window (splash, download or loading tracks), or null. */
	public static PopupWindow popup()
	{
		try
		{
			Field field = Launcher.class.getDeclaredField("s_poPopupWindow");
			field.setAccessible(true);
			return (PopupWindow) field.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void describe(View view, StringBuilder text)
	{
		if (view.getId() != View.NO_ID)
		{
			text.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
			if (view instanceof TextView)
			{
				text.append("='").append(((TextView) view).getText()).append('\'');
			}
			else if (view instanceof ProgressBar)
			{
				text.append('=').append(((ProgressBar) view).getProgress());
			}
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				describe(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private static void bindable(Intent intent, ComponentName component)
	{
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, component, new Binder()
		{
			@Override
			public IInterface queryLocalInterface(String descriptor)
			{
				return service(serviceClass(component)).onBind(intent).queryLocalInterface(descriptor);
			}
		});
	}

	/** Starts, in the order asked, the services the app asked the system to start. */
	private static boolean runStartedServices()
	{
		Application app = RuntimeEnvironment.getApplication();
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (intent.getComponent() != null)
			{
				service(serviceClass(intent.getComponent())).onStartCommand(intent, 0, ++startId);
				started = true;
			}
		}
		return started;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(ComponentName component)
	{
		try
		{
			return (Class<? extends Service>) Class.forName(component.getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
