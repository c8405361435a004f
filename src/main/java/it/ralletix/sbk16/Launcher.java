package it.ralletix.sbk16;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.applovin.sdk.AppLovinSdk;
import com.flurry.android.FlurryAgent;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import it.ralletix.sbk16.assetsDownloader.AssetsDownloadPackage;
import it.ralletix.sbk16.assetsDownloader.AssetsDownloader;
import it.ralletix.sbk16.assetsDownloader.AssetsDownloader.EDT_Phase;
import it.ralletix.sbk16.assetsDownloader.AssetsDownloader.EDT_Result;
import it.ralletix.sbk16.assetsDownloader.DownloadAssetsInfo;
import it.ralletix.sbk16.assetsDownloader.DownloadTask;
import it.ralletix.sbk16.services.InAppBillingInterface;
import it.ralletix.sbk16.services.VoucherVerifier;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Implements IDownloaderClient so the expansion-file downloader service can report state and
 * progress; those callbacks read views from s_poPopupWindow, so the download layout must be up
 * while they arrive.
 */
public class Launcher extends NativeActivity implements IDownloaderClient {


	/**
	 * onResume runs its asset start-up branches only while this is false.
	 */
	private boolean m_bAssetsManaged = false;
	/**
	 * onResume enters its whole start-up block (music aside) only while this is false.
	 */
	private	boolean			m_bInit = false;	  		// stato inizializzazione
	/**
	 * Set in onResume once the GL view exists and cleared in onDestroy; every asynchronous path
	 * checks IsAlive before calling initGame, so a destroyed activity is not initialized late.
	 */
	private boolean			m_bAlive = false;
	/**
	 * Device hash read back from the check file by checkAssetsStatusAndSetAssetsType; cleared when
	 * bundled assets are found.
	 */
	private String m_szDeviceId = null;
	/**
	 * Which overlay the popup shows; the show methods compare against it to skip rebuilding a
	 * layout that is already up. Held per activity instance, while the popup it describes is
	 * static.
	 */
	private EDT_LayoutType s_eLayoutType = EDT_LayoutType.DT_NO_LAYOUT;

	private static final String FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";
	private static final String FLURRY_INTERNAL_APIKEY = "YOUR_FLURRY_INTERNAL_API_KEY";
	/**
	 * Single overlay shared by all instances; null when nothing is shown. Static so a download
	 * task started by one activity instance still updates the window after recreation.
	 */
	private static PopupWindow s_poPopupWindow = null;
	/**
	 * Set by showExitDialog and cleared by the dialog's No button; while true, further requests
	 * are ignored and initGame shows the dialog.
	 */
	private static boolean s_bExitDialogRequest = false;

	private static boolean m_bGameCanExit = false;
	/**
	 * Set in onCreate when the expansion download service was started; onResume consumes it once
	 * to put up the download layout at 0%.
	 */
	private static boolean s_bGoogleFirstTime = false;
	
	/**
	 * Latest created activity. Every static entry point dereferences it, so none may be called
	 * before onCreate.
	 */
	protected static Launcher instance = null;
	protected static AssetManager assetManager = null;
	/**
	 * Display rotation captured once in onCreate, one of the Surface.ROTATION_* values 0 to 3;
	 * only assigned there.
	 */
	protected static int screenOrientation = -1;
	/**
	 * Gates ad SDK start-up in initGame and the interstitial wrappers below.
	 */
	protected static boolean enableAdvertising = true;
	/**
	 * Gates Play Games start-up, activity-result routing and every GPG wrapper.
	 */
	protected static boolean enableGooglePlayGames = true;

	
	/**
	 * Runs once at class load, before any instance exists. A load failure is only logged, so the
	 * class still initializes; the native methods declared below need this library.
	 */
	static
	{
		Log.i("FatCat","FatCat: About to load native libraries");
		try
		{
			System.loadLibrary("SBK16Android");
		}
		catch(Error e)
		{
			Log.e("FatCat",e.getMessage());
		}
		
		Log.i("FatCat","FatCat: >>> SBK16Android loaded");
		// Lets deleteAssets run once per process.
		s_bDeleteAssetsDone = false;
	}

	protected enum EDT_ActivityState
	{
		DT_PAUSE,
		DT_RESUME,
		DT_START,
		DT_STOP,
		DT_INVALID_STATE
	}
	
	public enum EDT_InstallerType
	{
		eIT_Invalid,
		eIT_Google,
		eIT_CustomFTP;
		
		/**
		 * Cached array indexed by getInstallerType in onCreate: 0 is eIT_Invalid, 1 eIT_Google, 2
		 * eIT_CustomFTP; any other value throws ArrayIndexOutOfBoundsException there.
		 */
		public static final EDT_InstallerType[] installerTypeValues = values();
	}
	
	/**
	 * Chosen in onCreate; onStart, onResume and GetDataPath branch on it.
	 */
	public static EDT_InstallerType m_eInstallerType = EDT_InstallerType.eIT_Invalid;

	private native int getInstallerType ();
	
	/**
	 * readFile passes a descriptor, start offset and length plus its own three int arguments
	 * through unchanged; readFile does not check the result.
	 */
	public native boolean nativeRead( FileDescriptor file, long lOffset, long lLength, int o_ppBuffer, int o_pSize, int i_iOffset);

	private InAppBillingInterface inAppBillingInterface = null;
	private VoucherVerifier voucherVerifier = null;

	private void internalResumeMainActivity()
	{
    	Log.i("FatCat", "Java: internalResumeMainActivity");
    	Intent openMainActivity= new Intent(this, Launcher.class);
		// REORDER_TO_FRONT brings an existing Launcher back to the top instead of stacking a
		// second one.
		openMainActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	startActivity(openMainActivity);
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////////
	protected  void onCreate(Bundle savedInstanceState)
    { 	
    	// Window features must be requested before any content is set, hence before super.onCreate
    	// and any layout.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// Assigned first because helpers called during creation, such as getDeviceId_2 through
    	// getInstance, read it.
    	Launcher.instance = this;
		Launcher.assetManager = getAssets();
    	Log.i("FatCat","Java: onCreate");
    	nativeResetGLView();
    	// The native view reset above runs before the NativeActivity base class sets up.
    	super.onCreate(savedInstanceState);
    	
		// Fullscreen and, below, immersive sticky flags; onResume and onWindowFocusChanged apply
		// them again.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		    	WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Android 4.4 KitKat and higher: immersive sticky full screen mode
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); 
		}
		
		// Distribution builds log with the production key and logging off; every other build uses
		// the internal key with logging on.
		if( useFlurry() )
        {
	        if( nativeCppTargetIsDistribution() )
	        {
	        	FlurryAgent.setLogEnabled(false);
			    FlurryAgent.init(this, FLURRY_APIKEY);
	        }
	        else
	        {
		        FlurryAgent.setLogEnabled(true);
		        FlurryAgent.init(this, FLURRY_INTERNAL_APIKEY);
	        }
        }
		
		screenOrientation = getWindowManager().getDefaultDisplay().getRotation();
		
		// For one manufacturer a non-cancelable alert is shown whose only button ends the app;
		// onResume shows it as well.
		if (Build.MANUFACTURER == "Amazon")
		{
			ShowKindleAlert();
		}
		// ScreenReceiver hears screen-off and user-present broadcasts; onResume asks
		// ScreenReceiver.IsLocked before resuming music.
		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(new ScreenReceiver(), screenStateFilter);
		
		m_eInstallerType = EDT_InstallerType.installerTypeValues[getInstallerType ()];
		
		// The package is static and built once per process, so a recreated activity keeps the pack
		// list already chosen by chooseRemoteDataPack.
		if ((EDT_InstallerType.eIT_CustomFTP == m_eInstallerType) && (s_poAssetsDownloadPackage == null))
		{
			s_poAssetsDownloadPackage = new AssetsDownloadPackage();
		}

	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // A partial lock keeps the CPU running; the download task acquires it in onPreExecute and
	    // releases it in onPostExecute.
	    m_poWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotDimScreen");
	    
	    // Computes and caches the device hash (see getDeviceId_2) and gives it to native code.
	    String hexDeviceId = getDeviceId_2 ();
	    nativeSetDeviceIDCRC (hexDeviceId);
	    
		if (EDT_InstallerType.eIT_Google == m_eInstallerType)
		{
			try
			{
				Context context = getApplicationContext();
				// The version code serves as both main and patch expansion version in the lookup
				// below.
				int packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				String[] expansionFileName = APKExpansionSupport.getAPKExpansionFiles(getApplicationContext(), packageVersion, packageVersion);
				
				// When the expansion file is already on the device, native code gets the first
				// path and no download starts.
				if (expansionFileName.length > 0)
				{
					nativeSetObbFileName (expansionFileName [0]);
				}
				else
				{
					// Build an Intent to start this activity from the Notification
					Log.i("STUDIO","expansion pack not present");
					// The relaunch intent copies the launch action and categories, so tapping the
					// download notification reopens this activity the way it was first started.
					Intent launchIntent = this.getIntent();
					Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
					intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

					if (launchIntent.getCategories() != null)
					{
						for (String category : launchIntent.getCategories())
						{
							intentToLaunchThisActivityFromNotification.addCategory(category);
						}
					}

					// Build PendingIntent used to open this activity from Notification
					PendingIntent pendingIntent = PendingIntent.getActivity(this,	0,	intentToLaunchThisActivityFromNotification,	PendingIntent.FLAG_UPDATE_CURRENT);

					// Request to start the download
					int startDownloadResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, DownloaderGoogle.class);

					// Only when a download is really needed is a stub created; onStart then
					// connects it, and onResume shows the download layout because of
					// s_bGoogleFirstTime.
					if (startDownloadResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
					{
						// The DownloaderService has started downloading the files, show progress
						mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderGoogle.class);
						s_bGoogleFirstTime = true;
					}
				}
			}
			catch (NameNotFoundException e)
			{
			}
		}
    }
	
	/**
	 * Starts the game once its data is available: helpers are created only if still null, so
	 * repeated calls from retries or resumes do not duplicate them.
	 */
	private void initGame()
	{
		Log.i("FatCat","Java: initGame");
		
		if(musicPlayer == null)
		musicPlayer = new MusicPlayer(instance);
		
		if((inAppBillingInterface == null))
		{
			Log.i("FatCat","Java: inAppBillingInterface");
			inAppBillingInterface = new InAppBillingInterface (instance);
		}
		if((voucherVerifier == null))
		{
			Log.i("FatCat","Java: voucherVerifier");
			voucherVerifier = new VoucherVerifier (instance);
		}
		
		// Ads start only once per process, checked through AdManager.isActive.
		if(enableAdvertising && !AdManager.isActive())
		{
			Log.i("FatCat","Java: init Advertising");
			AdManager.init(this);
			VideoAdManager.init(this);
			AppLovinSdk.initializeSdk(getApplicationContext());
		}
		
		if(enableGooglePlayGames && !GPGManager.isActive())
		{
			Log.i("FatCat","Java: init GooglePlayGames manager");
			GPGManager.init(this);
		}
		
		Log.i("FatCat","Java: nativeInitGame");
		// The layout choice below queries native state, so it follows nativeInitGame.
		nativeInitGame();
		// A pending exit request made before the game was ready is honoured here.
		if (s_bExitDialogRequest)
		{
			internalShowExitDialog();
		}
		// Not in the flash sequence means splash; flash while a track loads means the
		// track-loading overlay; otherwise the popup is removed for the game view.
		if (nativeIsFlashRunning() == false)
		{
			showSplashScreen();
			s_eLayoutType = EDT_LayoutType.DT_SPLASH_LAYOUT;
		}
		else
		{
			if (nativeIsLoadingTrack() == true)
			{
				showLoadingTracksLayout();
				s_eLayoutType = EDT_LayoutType.DT_LOADING_TRACKS_LAYOUT;
			}
			else
			{
				showGameLayout();
			}
		}
		initialized = true;
	}
	
	
	
	public void onWindowFocusChanged(boolean hasFocus)
	{

		super.onWindowFocusChanged(hasFocus);
		// The system can drop these flags while focus is away, so they are set again each time it
		// returns.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView().setSystemUiVisibility (
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
				  	| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
				  	| View.SYSTEM_UI_FLAG_FULLSCREEN 
				  	| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    protected  void onStart()
    {
    	Log.i("FatCat","Java: onStart");
		// Connects the expansion downloader stub created in onCreate so progress callbacks start
		// arriving; onStop disconnects it.
		if (EDT_InstallerType.eIT_Google == m_eInstallerType)
		{
			// Get a client stub
			if (mDownloaderClientStub != null)
			{
				mDownloaderClientStub.connect(this);
			}
		}
    	super.onStart();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    protected  void onPause()
    {
    	Log.i("FatCat","Java: onPause");
    	super.onPause();
        // Music pauses with the activity and onResume resumes it unless the screen is locked.
        if(musicPlayer != null)
        musicPlayer.pause();
		// The overlay stays while a download runs so its progress views remain reachable;
		// otherwise it is dismissed.
		if (s_bDownloadingData == false)
		{
			unloadLayout();
		}
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    protected  void onResume()
    {
    	Log.i("FatCat","Java: onResume");
    	super.onResume();
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView().setSystemUiVisibility (
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
				  	| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
				  	| View.SYSTEM_UI_FLAG_FULLSCREEN 
				  	| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
    	
		// The manufacturer alert case proceeds even without a GL view; otherwise nothing below
		// runs until native code reports the view created.
		boolean bKindle = false;
        if(Build.MANUFACTURER == "Amazon")
        {
			ShowKindleAlert();
			bKindle = true;
		}

        if((bKindle == true) || nativeIsGLViewCreated())
        {
    		m_bAlive = true;
            
            if((musicPlayer != null) && !ScreenReceiver.IsLocked())
            {
            musicPlayer.resume();
            }

        	// Start-up: the Google branch handles expansion files, the custom branch runs the
        	// resume task for downloaded or bundled assets.
        	if (m_bInit == false)
        	{
        		if (EDT_InstallerType.eIT_Google == m_eInstallerType)
        		{
					if (s_bGoogleFirstTime)
					{
						s_bDownloadingData = true;
				        showDownloadLayout();
				        s_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
				        
						// Called on the UI thread, so the runnable inside showDownloadLayout has
						// already run and the popup exists for these lookups.
						String szStatusChar = getString(R.string.downloading0);
						String szPercentageChar = new String ("0%");
						ProgressBar poProgressBar = (ProgressBar)s_poPopupWindow.getContentView().findViewById(R.id.progressBar);
						if(poProgressBar != null)
						{
							poProgressBar.setProgress(0);
						}
						TextView poStatusTextView = (TextView)s_poPopupWindow.getContentView().findViewById(R.id.status);
						if(poStatusTextView != null)
						{
							poStatusTextView.setText(szStatusChar);
						}
						TextView poPercentageTextView = (TextView)s_poPopupWindow.getContentView().findViewById(R.id.percentage);
						if(poPercentageTextView != null)
						{
							poPercentageTextView.setText(szPercentageChar);
						}
						
						s_bGoogleFirstTime = false;
					}
					else
					{
						// Later resumes: a running expansion download gets its progress layout
						// back, otherwise the game starts if still alive.
						if (m_bAssetsManaged == false && nativeIsGLViewCreated())
						{
							if (s_bDownloadingData)
							{
								showDownloadLayout();
								s_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
							}
							else
							{
								showSplashScreen();
								
								if (instance.IsAlive())
								{
									unloadLayout();
						    		s_eLayoutType = EDT_LayoutType.DT_GAME_LAYOUT;
									instance.initGame();
								}
							}
						}
					}
        		}
        		else if (EDT_InstallerType.eIT_CustomFTP == m_eInstallerType)
        		{
					// A dialog owner that is not the current instance means the activity was
					// recreated while a download error dialog was open; the stale task and owner
					// are dropped so the download can restart.
					boolean backFromException = ((s_poDownloadDialogOwner != null) && (instance != s_poDownloadDialogOwner));
					if (backFromException)
					{
						s_poDownloadTask = null;
						s_poDownloadDialogOwner = null;
					}

		    		// Runs start-up when returning from such a recreation, or on the first pass
		    		// once the GL view exists.
		    		if (backFromException || (m_bAssetsManaged == false && nativeIsGLViewCreated()))
		        	{
			        	showSplashScreen();
						
						// At most one resume task at a time; it clears m_poResumeTask when done.
						if (m_poResumeTask == null)
						{
							resumeApp ();
						}
			        }
        		}
        	}
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public static void onScreenUnlock()
    {
    	// Only logs.
    	Log.i("FatCat","Java: onScreenUnlock");
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
	protected  void onStop()
    {
    	Log.i("FatCat","Java: onStop");
		// Disconnecting in onStop pairs with the connect in onStart, so the downloader service
		// does not keep sending progress to a stopped activity.
		if (mDownloaderClientStub != null)
		{
			mDownloaderClientStub.disconnect(this);
		}
    	super.onStop();
    }
	
    
	protected void onDestroy()
	{
    	Log.i("FatCat","Java: onDestroy");
		// Releasing music and clearing m_bAlive stops pending async callbacks from initializing
		// this instance.
		if(musicPlayer != null)
		{
			musicPlayer.release();
			musicPlayer = null;
		}
		
		m_bAlive = false;
		
		super.onDestroy();
    	Log.i("FatCat","Java: end onDestroy");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	      // Results go to Play Games first, then billing, and reach the base class only if neither
	      // claims them.
	      boolean handled = false;
	      
	      if (enableGooglePlayGames && GPGManager.isActive())
	      {
	    	  handled = GPGManager.HandleActivityResult(requestCode, resultCode, data);
	      }
	      
	      if (inAppBillingInterface != null)	
	      {
	    	  if (!handled)
	    	  {
	    		  handled = inAppBillingInterface.HandleActivityResult(requestCode, resultCode, data);
	    	  }
	      }
	      
	      if (!handled)
	      {
	    	  super.onActivityResult(requestCode, resultCode, data);
	      }
    }
	

	
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    native private void nativeInitGame();
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    native private boolean nativeIsGLViewCreated();
    
    public static boolean isShowingSplashScreen()
    {
    	// Reads the layout type of the current instance.
    	return (instance.s_eLayoutType == EDT_LayoutType.DT_SPLASH_LAYOUT);
    }

	public static void resumeMainActivity()
	{
		Log.i("FatCat", "Java: resumeMainActivity");
		instance.internalResumeMainActivity();
	}

	public static void showExitDialog()
	{
		// A second request while one is pending is ignored; the activity is brought forward and
		// initGame shows the dialog.
		if (!s_bExitDialogRequest)
		{
			s_bExitDialogRequest = true;
			resumeMainActivity();
		}
	}

	public static void addItem(String itemStoreKey, boolean isConsumable)
	{
		// The billing wrappers need initGame to have created inAppBillingInterface; called earlier
		// they throw NullPointerException.
		instance.inAppBillingInterface.addItem(itemStoreKey, isConsumable);
	}

	public static void getItemsInfo()
	{
		instance.inAppBillingInterface.getItemsInfo();
	}

	public static void purchaseItem(String itemStoreKey, boolean isConsumable)
	{
		instance.inAppBillingInterface.purchaseItem(itemStoreKey, isConsumable);
	}

	public static void checkItemsPurchased(boolean notifyPurchase)
	{
		instance.inAppBillingInterface.checkItemsPurchased(notifyPurchase);
	}

	public static String getPrivateKey()
	{
		// Needs voucherVerifier, which initGame creates.
		return instance.voucherVerifier.getPrivateKey();
	}

	public static void showVoucherRequest(byte[] titleArray, byte[] messageArray)
	{
		try
		{
			// Title and message arrive as Windows-1252 bytes; if the charset is unavailable
			// nothing is shown.
			String title = new String(titleArray, "Windows-1252");
			String message = new String(messageArray, "Windows-1252");
			instance.voucherVerifier.showVoucherRequest(title, message);
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}

	public static void showVoucherError(byte[] titleArray, byte[] messageArray)
	{
		try
		{
			String title = new String(titleArray, "Windows-1252");
			String message = new String(messageArray, "Windows-1252");
			instance.voucherVerifier.showVoucherError(title, message);
		}
		catch (UnsupportedEncodingException e)
		{
		}
	}

	public static void logEvent(String event)
	{
		// Forwards to Flurry whether or not useFlurry allowed its initialization in onCreate.
		FlurryAgent.logEvent(event);
	}

	public static void logEvent(String event, Map params)
	{
		FlurryAgent.logEvent(event, params);
	}

	/**
	 * Gives native code the contents of one file through nativeRead and returns whether a read was
	 * attempted; the name must not be empty, as charAt(0) throws on it.
	 */
	public static boolean readFile(String i_szFileName, int o_ppBuffer, int o_pSize, int i_iOffset)
	{
		long lOffset = 0;
		long lFileSize;

		// A name starting with '/' is an absolute path read directly, whatever the assets type.
		if (i_szFileName.charAt(0) == '/')
		{
			try
			{
				File poFile = new File(i_szFileName);
				lFileSize = poFile.length();
				FileInputStream poFileInputStream = new FileInputStream(poFile);
				if (poFileInputStream != null)
				{
					FileDescriptor fd = poFileInputStream.getFD();
					instance.nativeRead(fd, lOffset, lFileSize, o_ppBuffer, o_pSize, i_iOffset);
					poFileInputStream.close();
					return true;
				}
			}
			catch (IOException e)
			{
			}
		}
		else if (m_eAssetsType == EDT_AssetsType.DT_INTERNAL_ASSETS)
		{
			// Bundled assets are stored with an ".awb" suffix; openFd gives a descriptor onto the
			// APK with start offset and length for that entry, so native code reads from that
			// offset.
			String szFileName = i_szFileName + ".awb";
			AssetManager poAssetManager = instance.getAssets();
			try
			{
				AssetFileDescriptor assFD = poAssetManager.openFd(szFileName);
				if (assFD != null)
				{
					lOffset = assFD.getStartOffset();
					lFileSize = assFD.getLength();
					FileDescriptor fd = assFD.getFileDescriptor();
					instance.nativeRead(fd, lOffset, lFileSize, o_ppBuffer, o_pSize, i_iOffset);
					assFD.close();
					return true;
				}
			}
			catch (IOException e)
			{
			}
		}
		else if (m_eAssetsType == EDT_AssetsType.DT_DOWNLOADED_ASSETS)
		{
			// Downloaded assets are plain files under the chosen download directory, read from
			// offset 0.
			String szFileName = m_szDownloadedAssetsPath + "/" + i_szFileName;
			try
			{
				File poFile = new File(szFileName);
				lFileSize = poFile.length();
				FileInputStream poFileInputStream = new FileInputStream(poFile);
				if (poFileInputStream != null)
				{
					FileDescriptor fd = poFileInputStream.getFD();
					instance.nativeRead(fd, lOffset, lFileSize, o_ppBuffer, o_pSize, i_iOffset);
					poFileInputStream.close();
					return true;
				}
			}
			catch (IOException e)
			{
			}
		}

		// Reached on an IOException, or when no storage is selected yet and the name is not
		// absolute.
		return false;
	}
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    native private void nativeResetGLView();

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private native static boolean nativeIsFlashRunning();
    
	///////////////////////////////////////////////////////////////////////////////////////////////////
	private native static boolean nativeIsLoadingTrack();
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	private native static void nativeSetObbFileName(String i_szObbFileName);
	
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private static native boolean nativeWillBeFlashInHiRes(float i_fWidth, float i_fHeight);

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public static native boolean nativeCppTargetIsDistribution();

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public static native boolean nativeCppTargetIsDebug();

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public static native boolean nativeCppTargetIsRelease();

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public static native String nativeGetGameName();
    
	///////////////////////////////////////////////////////////////////////////////////////////////////
	public native void nativeSetDeviceIDCRC( String i_szDeviceId );
   
	 ///////////////////////////////////////////////////////////////////////////////////////////////////
    private native boolean nativeIsPVRTCSupported();
	 ///////////////////////////////////////////////////////////////////////////////////////////////////
    private native boolean nativeIsATCSupported();
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private native boolean nativeIsDDSSupported();
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private native boolean useCrittercism();
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private native boolean useFlurry();

	///////////////////////////////////////////////////////////////////////////////////////////////////
	public static void ShowMarket()
	{
	}

    /**
     * Time of the first expansion progress callback; onDownloadProgress measures elapsed time from
     * it.
     */
    private long m_lDownloadTimeStart = 0;
    private PowerManager.WakeLock m_poWakeLock;
    
	/**
	 * Non-null while resumeApp's background task runs; onResume uses it to avoid starting a second
	 * one.
	 */
	private AsyncTask<Void, Void, Integer> m_poResumeTask = null;
	
	public enum EDT_AssetsGraphicType
	{
		DT_HIGH_RES,
		DT_LOW_RES
	}
	
	public enum EDT_AssetsType
	{
		DT_INTERNAL_ASSETS,
		DT_DOWNLOADED_ASSETS,
		DT_NO_STORAGE_SELECTED
	}
	
	private enum EDT_AssetsStatus
	{
		DT_ASSETS_INSTALLED,
		DT_ASSETS_NOT_INSTALLED
	}
	
	private enum EDT_AssetAction
	{
		DT_INIT_GAME,
		DT_DOWNLOAD_ASSET,
		DT_SHOW_UPDATE_DIALOG,
		DT_DO_NOTHING
	}
	
	private enum EDT_LayoutType
	{
		DT_DOWNLOAD_LAYOUT,
		DT_SPLASH_LAYOUT,
		DT_GAME_LAYOUT,
		DT_LOADING_TRACKS_LAYOUT,
		DT_NO_LAYOUT
	}
	
	/**
	 * Marker written into the download directory; in the APK the same name with ".awb" marks
	 * bundled assets.
	 */
	public static final String CHECK_FILENAME = "downloaded.txt";
	
//--------------------------- SBK Parameters----------------------------------
	/// Remote data version
	private static final String REMOTE_DATA_VERSION = "1.00"; 
	
	/// SERVER INFOS
    private static final	String		LOCAL_HOST = System.getProperty("sbk16.localHost", "http://192.168.1.45");

	/// FTP To SBK Folder 
    private String				BASE_URL = LOCAL_HOST;
    /**
     * Appended after BASE_URL in distribution URLs unless null or empty.
     */
    private String				BASE_PATH = "SBK16";

	/**
	 * With a distribution build, switches pack URLs and timestamp checks to the server script
	 * built by composeProductionUrl.
	 */
	public static boolean	USE_PHP_ON_DISTRIBUTION = false; 
		
	/// TIME OUT Configuration	
	public static final int SERVER_TIMESTAMP_CONNECTION_TIMEOUT = 10000;
	public static final int SERVER_TIMESTAMP_READ_TIMEOUT = 10000;
	public static final int SERVER_CONNECTION_TIMEOUT   = 10000;
	public static final int SERVER_READ_TIMEOUT = 30000;	
	
	/**
	 * Header values of the check file, read by checkAssetsStatusAndSetAssetsType; manageAssets
	 * resets them before each check.
	 */
	private long		m_iDownloadedDataTimeStamp = 0;
	private int			m_iLastCheckWeekOfYear = -1;
	private int			m_iLastCheckYear = 0;
	private int			m_iLastVersionCode = 0;
	private int			m_iLastCheckDay = -1;
	

	/**
	 * Set by chooseRemoteDataPack and passed to the AssetsDownloader.
	 */
	private EDT_AssetsGraphicType			m_eAssetsGraphicType = EDT_AssetsGraphicType.DT_LOW_RES;
	
	/**
	 * True while any download runs; onPause keeps the overlay and onResume shows the download
	 * layout while it is set.
	 */
	private static boolean s_bDownloadingData = false;
	/**
	 * Directory of downloaded data; set by setPathForDownloadedData or by each probe in
	 * checkAssetsStatusAndSetAssetsType.
	 */
	private static String				m_szDownloadedAssetsPath = null;
	/**
	 * Decides where readFile and GetDataPath look.
	 */
	private static EDT_AssetsType	m_eAssetsType = EDT_AssetsType.DT_NO_STORAGE_SELECTED;			// asset directory


	/**
	 * Non-null from executeDownload until success or a retry; static so a recreated activity can
	 * reattach its progress UI in resumeApp.
	 */
	private static DownloadTask s_poDownloadTask = null;
	/**
	 * manageAssets does nothing while this is non-null.
	 */
	private static DownloadTask s_poOverwriteTask = null;
	
	/**
	 * Activity that showed a download error dialog; compared with instance in onResume to detect
	 * recreation.
	 */
	private static Launcher		s_poDownloadDialogOwner = null;
	/**
	 * List of packs to fetch, each with a source URL, destination name and timestamp.
	 */
	private static AssetsDownloadPackage s_poAssetsDownloadPackage = null;
	
	/**
	 * Raw device identifier cached by getDeviceId_2 on first use.
	 */
	private static String		s_szDeviceID = null;

	/**
	 * Adds one pack to the download package, named after texture format and resolution; e.g. PVRTC
	 * support on a high-res screen gives "Assets_HighResPVRTC4.zip", no supported format on a
	 * low-res screen gives "Assets_LowRes.zip".
	 */
	private void chooseRemoteDataPack()
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float fHeight=displaymetrics.heightPixels;
		float fWidth=displaymetrics.widthPixels;
		

		String sz2DGraphicsPack = ".zip";
		
		// The first supported format wins, in the order PVRTC, ATC, DDS; with none the name has no
		// format part.
		if (nativeIsPVRTCSupported())
		{
			sz2DGraphicsPack = "PVRTC4"+sz2DGraphicsPack;
		}
		else if (nativeIsATCSupported())
		{
			sz2DGraphicsPack = "ATC"+sz2DGraphicsPack;
		}
		else if (nativeIsDDSSupported())
		{
			sz2DGraphicsPack = "DDS"+sz2DGraphicsPack;
		}
		
		String szResolution;
		
		// Native code decides from the screen size whether the high-res pack is used; the choice
		// is also kept for the downloader.
		if (nativeWillBeFlashInHiRes(fWidth,fHeight))
		{
			szResolution = "HighRes";
			m_eAssetsGraphicType = EDT_AssetsGraphicType.DT_HIGH_RES;
		}
		else
		{
			szResolution = "LowRes";
			m_eAssetsGraphicType = EDT_AssetsGraphicType.DT_LOW_RES;
		}

		String szProductName = nativeGetGameName();

		String szUrlPrefix;
		
		// Three URL forms: the server script with a pack parameter, BASE_URL plus BASE_PATH for
		// other distribution builds, or the local host plus game name otherwise.
		if (USE_PHP_ON_DISTRIBUTION && nativeCppTargetIsDistribution())
		{
			szUrlPrefix = composeProductionUrl (szProductName, "download") + "&pack=";
		}
		else if (nativeCppTargetIsDistribution())
		{
			szUrlPrefix = BASE_URL + "/";
			if (BASE_PATH != null && !BASE_PATH.isEmpty())
			{
				szUrlPrefix += BASE_PATH + "/";
			}
		}
		else
		{
			szUrlPrefix = LOCAL_HOST+"/"+szProductName+"/";
		}
		
		String szAssetsPack = "Assets_"+szResolution+sz2DGraphicsPack;

		// The pack name is URL-encoded in the source URL but kept plain as the entry name.
		s_poAssetsDownloadPackage.addDownloadAssetInfo(szAssetsPack, szUrlPrefix+URLEncoder.encode(szAssetsPack));
	}

	/**
	 * True only when the check file and data.zip both exist; a check file without data.zip counts
	 * as an interrupted install, so every pack's destination and zip-info files and the check file
	 * are deleted and false is returned.
	 */
	private boolean isInstallationCompleted()
	{
		String szCheckFileNameWithPath = m_szDownloadedAssetsPath+"/"+CHECK_FILENAME;
		
		File poFile = new File(szCheckFileNameWithPath);

		if (poFile.exists() == true)
		{
			File poZipDir = new File(m_szDownloadedAssetsPath+"/data.zip");
			if (poZipDir.exists())
			{
				return true;
			}
			
			for (int iIndex = 0; iIndex < s_poAssetsDownloadPackage.getSize(); iIndex++)
			{
				DownloadAssetsInfo poDownloadAssetInfo = s_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
				String szDestinationFileWithPath = m_szDownloadedAssetsPath+"/"+poDownloadAssetInfo.getFileNameDest();
				String szZipInfoFileWithPath = m_szDownloadedAssetsPath+"/"+poDownloadAssetInfo.getZipInfoFileName();
				
				File poDestinationFile = new File(szDestinationFileWithPath);
				
				if (poDestinationFile.exists() == true)
				{
					AssetsDownloader.deleteFile(szDestinationFileWithPath);
				}
				
				File poZipInfoFile = new File(szZipInfoFileWithPath);
				
				if (poZipInfoFile.exists() == true)
				{
					AssetsDownloader.deleteFile(szZipInfoFileWithPath);
				}
			}
			AssetsDownloader.deleteFile(szCheckFileNameWithPath);
		}

		return false;
	}

	/**
	 * Picks the storage with more free space for downloads; on a tie external storage wins.
	 */
	private void setPathForDownloadedData()
	{
		long	lFreeSpaceInternal;
		long 	lFreeSpaceExternal = 0;
		
		File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    // Block counts are widened to long before multiplying, so e.g. 1,000,000 blocks of 4096
	    // bytes give 4,096,000,000 instead of overflowing int.
	    lFreeSpaceInternal = ((long)stat.getAvailableBlocks()) * stat.getBlockSize();
	    
	    File poFilesDir;
	    
	    path = Environment.getExternalStorageDirectory();
	    if (path != null)
	    {
	    	StatFs statExternal = new StatFs(path.getPath());
	    	
	    	lFreeSpaceExternal = ((long)statExternal.getAvailableBlocks()) * statExternal.getBlockSize();
	    }

	    if (lFreeSpaceInternal > lFreeSpaceExternal)
	    {
	    	// Internal choice: the app's private "assets" directory, created by getDir if missing.
	    	poFilesDir = instance.getDir("assets", MODE_PRIVATE);
	    }
	    else
	    {
	    	File poExternalDir = instance.getExternalFilesDir(null);
	    	// External choice: an "assets" folder in the app's external files directory, created
	    	// here.
	    	poFilesDir = new File( poExternalDir.getAbsolutePath()+"/assets" );
	    	poFilesDir.mkdirs();
	    }
	    
		m_szDownloadedAssetsPath = new String( poFilesDir.getAbsolutePath() );
	}

	/**
	 * The path must be set before the task starts, since the downloader takes it at construction;
	 * the type switches to downloaded as soon as the task is launched.
	 */
	private void downloadAssets()
	{
		setPathForDownloadedData ();
		executeDownload();
        m_eAssetsType = EDT_AssetsType.DT_DOWNLOADED_ASSETS;
	}
	
	private void executeDownload()
	{
		// Only stored by setGameCanExit and here.
		m_bGameCanExit = true;
		
		s_poDownloadTask = new DownloadTask()
		{
			// Field initializers run when the task is built, on the calling thread, so the
			// downloader gets the path and package already set.
			AssetsDownloader poAssetsDownloader = new AssetsDownloader(m_szDownloadedAssetsPath, s_poAssetsDownloadPackage, m_eAssetsGraphicType);

			// Status and percentage strings written by updateDownloadStatus and displayed by the
			// repeating handler below.
			String szStatusChar = getString(R.string.downloading0);
			String szPercentageChar = new String ("0%");

			Handler poTextHandler = null;
			
			// Keeps the instance that started the download, so its wake lock is released even if
			// instance later changes.
			Launcher			m_poGameLauncher = instance;
			
			@Override
		    protected void onPreExecute()
		    {
				// onPreExecute runs on the UI thread before the background work, so the popup
				// views and the handler are set up there.
				m_poWakeLock.acquire ();
				s_bDownloadingData = true;
				poAssetsDownloader.SetOwner (this);
				
	    	    ProgressBar poProgressBar = (ProgressBar)s_poPopupWindow.getContentView().findViewById(R.id.progressBar);
	    	    if(poProgressBar != null)
	    	    {
	    	    	poProgressBar.setMax (100);
	    	    	poProgressBar.setProgress(0);
	    	    }
	    	    
				// The handler is created on the UI thread and repaints status, percentage and
				// progress bar from the downloader.
				poTextHandler = new Handler()
				{
					public void handleMessage(Message msg)
					{
						super.handleMessage(msg);
				    	TextView poStatusTextView = (TextView)s_poPopupWindow.getContentView().findViewById(R.id.status);
	    	    		if(poStatusTextView != null)
	    	    		{
	    	    			poStatusTextView.setText(szStatusChar);
	    	    		}
						TextView poPercentageTextView = (TextView)s_poPopupWindow.getContentView().findViewById(R.id.percentage);
		    	    	if(poPercentageTextView != null)
		    	    	{
		    	    		poPercentageTextView.setText(szPercentageChar);
	    	    		}
						// Each pass schedules the next in 100 ms, giving a refresh loop that
						// onPostExecute ends with removeMessages.
						poTextHandler.sendEmptyMessageDelayed(0, 100);
	    	    		ProgressBar poProgressBar = (ProgressBar)s_poPopupWindow.getContentView().findViewById(R.id.progressBar);
	    	    		if (poProgressBar != null)
	    	    		{
	    	    			poProgressBar.setProgress(poAssetsDownloader.GetProgress());
	    	    		}
					}
				};
				
				poTextHandler.sendEmptyMessage(0);
				super.onPreExecute();
		    }
		    
			@Override
			protected Integer doInBackground(Void... params)
			{				
				// Downloads and unpacks on the worker thread; the outcome is read back through
				// GetResult in onPostExecute.
				poAssetsDownloader.DownloadAndUnzipAssets(this);
				return super.doInBackground(params);
			}
			
			@Override
			protected void onPostExecute(Integer result)
			{
				// On success the task reference is cleared so manageAssets can act again, and the
				// game starts if the activity is alive.
				if (EDT_Result.DT_OK == poAssetsDownloader.GetResult ())
				{
					s_poDownloadTask = null;

					if (instance.IsAlive())
					{
						instance.initGame();
					}
				}
				else
				{
		    	    ProgressBar poProgressBar = (ProgressBar)s_poPopupWindow.getContentView().findViewById(R.id.progressBar);
		    	    if(poProgressBar != null)
		    	    {
		    	    	poProgressBar.setProgress(0);
		    	    }
		    	    
					// A storage error offers only Close, which finishes and exits; any other
					// failure is treated as network trouble and also offers Retry.
					if (EDT_Result.DT_STORAGE_ERROR == poAssetsDownloader.GetResult())
					{
						// The owner records which activity showed the dialog, so onResume can tell
						// whether it was recreated underneath it.
						s_poDownloadDialogOwner = Launcher.this;
						
						AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(s_poDownloadDialogOwner);
						oAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
						oAlertDialog.setTitle(R.string.app_name);
						oAlertDialog.setMessage(R.string.dlg_no_storage_title);
						oAlertDialog.setNegativeButton(R.string.dlg_no_storage_close,
													   new DialogInterface.OnClickListener()
													   {
														   public void onClick(DialogInterface dialog, int which)
														   {
															   s_poDownloadDialogOwner = null;

															   instance.finish();
															   System.exit(0);
														   }
													   });
						oAlertDialog.show();
					}
					else
					{
						s_poDownloadDialogOwner = Launcher.this;
						
						AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(s_poDownloadDialogOwner);
						oAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
						oAlertDialog.setTitle(R.string.app_name);
						oAlertDialog.setMessage(R.string.dlg_network_error_title);
						oAlertDialog.setNegativeButton( R.string.dlg_network_error_close,
														new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog, int which)
															{
																s_poDownloadDialogOwner = null;
																instance.finish();
																System.exit(0);
															}
														} );
						oAlertDialog.setPositiveButton( R.string.dlg_network_error_retry,
														new DialogInterface.OnClickListener()
														{
															// Retry clears the owner and task first, so a later
															// manageAssets check does not see the failed task,
															// then downloads again.
															public void onClick(DialogInterface dialog, int which)
				    										{
																s_poDownloadDialogOwner = null;
																s_poDownloadTask = null;
																instance.downloadAssets();
															}
														} );
						oAlertDialog.show();
					}
				}
				
				// Ends the 100 ms refresh loop and clears the flag on both success and failure.
				poTextHandler.removeMessages (0);
				s_bDownloadingData = false;
				
				m_poGameLauncher.m_poWakeLock.release ();
				
				super.onPostExecute (result);
			}
			
			// Updates only the progress bar and the cached strings; the handler loop shows them,
			// e.g. progress 42 yields "42%", and the unzip phase switches the status to the
			// installing text.
			public void updateDownloadStatus()
			{
				int iProgress = poAssetsDownloader.GetProgress(); 
	    	    ProgressBar poProgressBar = (ProgressBar)s_poPopupWindow.getContentView().findViewById(R.id.progressBar);
	    	    if(poProgressBar != null)
	    	    {
	    	    	poProgressBar.setProgress (iProgress);
	    	    }
	    	    szPercentageChar = iProgress+"%";

	    	    if (poAssetsDownloader.GetCurrentPhase() == EDT_Phase.DT_UNZIP)
				{
					szStatusChar = getString (R.string.installing);
				}
			}
		};
		s_poDownloadTask.execute();
	}
	
	/**
	 * Decides what start-up should do; it runs on a worker thread because updateRemoteTimeStamp
	 * may do network I/O.
	 */
	private EDT_AssetAction manageAssets()
	{
		m_iDownloadedDataTimeStamp = 0;
		m_iLastCheckWeekOfYear = -1;
		m_iLastCheckYear = 0;
		m_iLastVersionCode = 0;

		EDT_AssetAction eAssetAction = EDT_AssetAction.DT_DO_NOTHING;
		
		// While a download or overwrite task exists, nothing is decided and the result stays
		// DT_DO_NOTHING.
		if ((s_poDownloadTask == null) && (s_poOverwriteTask == null))
		{
			if (checkAssetsStatusAndSetAssetsType() == EDT_AssetsStatus.DT_ASSETS_NOT_INSTALLED)
			{
				// The static package is filled only once per process, so repeated resumes do not
				// add the same pack twice.
				if (s_poAssetsDownloadPackage.getSize() == 0)
				{
					chooseRemoteDataPack ();
				}				
				updateRemoteTimeStamp();
				eAssetAction = EDT_AssetAction.DT_DOWNLOAD_ASSET;
			}
			else
			{
				// Bundled assets need no download; downloaded ones must also pass
				// isInstallationCompleted, else they are fetched again.
				if (m_eAssetsType != EDT_AssetsType.DT_INTERNAL_ASSETS)
				{
					if (s_poAssetsDownloadPackage.getSize() == 0)
					{
						chooseRemoteDataPack ();
					}

					if (isInstallationCompleted() == false)
					{
						updateRemoteTimeStamp();
						eAssetAction = EDT_AssetAction.DT_DOWNLOAD_ASSET;
					}
					else
					{
						eAssetAction = EDT_AssetAction.DT_INIT_GAME;
					}
				}
				else
				{
					eAssetAction = EDT_AssetAction.DT_INIT_GAME;
				}
			}
		}
		return eAssetAction;
	}
	
	/**
	 * Shows the matching overlay at once, then runs manageAssets off the UI thread and acts on its
	 * answer in onPostExecute.
	 */
	private void resumeApp ()
	{

		if (s_poDownloadTask != null)
		{
			showDownloadLayout();
			s_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
			s_poDownloadTask.updateDownloadStatus();
		}
		else
		{
			showSplashScreen();
		}
		
        m_poResumeTask = new AsyncTask<Void, Void, Integer>()
		{
			private EDT_AssetAction m_eAssetAction;
			
    	    @Override
    	    protected void onPreExecute()
    	    {
    	    	m_eAssetAction = EDT_AssetAction.DT_DO_NOTHING;
    	    }
    		
			@Override
			protected Integer doInBackground(Void... arg0)
			{
				// Background work only decides; every UI change waits for onPostExecute on the UI
				// thread.
				m_eAssetAction = instance.manageAssets();
				return 1;
			}
			
			@Override
			protected void onPostExecute(Integer result)
			{
				// Each branch checks IsAlive before starting the game or a download, so a
				// destroyed activity stays idle.
				if (m_eAssetAction == EDT_AssetAction.DT_INIT_GAME)
				{
					if (instance.IsAlive())
					{
						instance.initGame();
					}
				}
				else if (m_eAssetAction == EDT_AssetAction.DT_SHOW_UPDATE_DIALOG)
				{
				
					AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(Launcher.this);
					oAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
					oAlertDialog.setTitle(R.string.app_name);
					oAlertDialog.setMessage(R.string.dlg_gamedataupdate_available);
					oAlertDialog.setNegativeButton( R.string.dlg_gamedataupdate_to_game,
													new DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dialog, int which)
														{
															if (instance.IsAlive())
															{
																instance.initGame();
															}
														}
													} );
					oAlertDialog.setPositiveButton( R.string.dlg_gamedataupdate_do_update,
													new DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dialog, int which)
							    						{
															showDownloadLayout();
															s_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
															instance.downloadAssets();
														}
													} );
					showSplashScreen();
					oAlertDialog.show();
				}
				else
				{
					if (m_eAssetAction == EDT_AssetAction.DT_DOWNLOAD_ASSET)
					{
						if (instance.IsAlive())
						{
							showDownloadLayout();
							s_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
							instance.downloadAssets();
						}
					}
					else
					{
						// DT_DO_NOTHING: a running download gets its progress layout back,
						// otherwise the splash stays.
						if (s_poDownloadTask != null)
						{
							showDownloadLayout();
							s_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
							s_poDownloadTask.updateDownloadStatus();
						}
						else
						{
							showSplashScreen();
						}
					}
				}
				
	        	// Cleared last so onResume may start a new resume task.
	        	m_poResumeTask = null;
	    	}
		};
		
		m_poResumeTask.execute();
	}

	
	/**
	 * Probes three places in order and returns at the first match: the bundled check asset, then
	 * the check file in the private "assets" directory, then the one in the external files
	 * "assets" folder.
	 */
	private EDT_AssetsStatus checkAssetsStatusAndSetAssetsType()
	{
		AssetManager	poAssetManager = instance.getAssets();

		// --	Read the file from new Asset type.
        try
        {
        	// A missing asset makes openFd throw, which falls through to the next probe.
        	AssetFileDescriptor assFD = poAssetManager.openFd(CHECK_FILENAME+".awb");
        	if (assFD != null)
	        {
	        	assFD.close();
	        	m_eAssetsType = EDT_AssetsType.DT_INTERNAL_ASSETS;
				// Bundled data has no stored check values, so they are reset.
				m_iDownloadedDataTimeStamp = 0;
				m_iLastCheckWeekOfYear = -1;
				m_iLastCheckYear = 0;
				m_iLastVersionCode = 0;
				m_iLastCheckDay = -1;
    			m_szDeviceId = null;
	        	return EDT_AssetsStatus.DT_ASSETS_INSTALLED;
	        }
        } // --- End of 'try' block.
        catch (IOException e)
        {
        } // --- End of 'catch' block.
        
        // Each probe sets m_szDownloadedAssetsPath before opening, so after a failed search the
        // path points at the last directory tried.
        try
        {
        	File poFilesDir = instance.getDir("assets", 0);
        	m_szDownloadedAssetsPath = new String( poFilesDir.getAbsolutePath() );
        	
    	    // A missing check file throws FileNotFoundException, an IOException, and moves on to
    	    // the next probe.
    	    FileInputStream poFileInputStream = new FileInputStream(m_szDownloadedAssetsPath+"/"+CHECK_FILENAME);
    	    
    	    if (poFileInputStream != null)
    	    {
    	      DataInputStream poDataStream = new DataInputStream(poFileInputStream);
    	      // Check file layout: four big-endian ints (week of year, year, version code, day)
    	      // then a modified-UTF-8 device id with a two-byte length prefix; a short file throws
    	      // and counts as absent.
    	      m_iLastCheckWeekOfYear = poDataStream.readInt();
    	      m_iLastCheckYear = poDataStream.readInt();
    	      m_iLastVersionCode = poDataStream.readInt();
    	      m_iLastCheckDay = poDataStream.readInt();
    	      m_szDeviceId = poDataStream.readUTF();
    	      poDataStream.close();
    	      // Data written for another device hash (compared ignoring case) is treated as not
    	      // installed, so a fresh download follows.
    	      if ((m_szDeviceId != null) && 
    	    	!(m_szDeviceId.equalsIgnoreCase(getDeviceId_2())))
    	      {
    	    	  ShowMarket ();
    	    	  return EDT_AssetsStatus.DT_ASSETS_NOT_INSTALLED;
    	      }
    	    }
    	    // Reaching here means the private-directory check file matched.
    	    m_eAssetsType = EDT_AssetsType.DT_DOWNLOADED_ASSETS;
    	    return EDT_AssetsStatus.DT_ASSETS_INSTALLED;
        } // --- End of 'try' block.
        catch (IOException e)
        {
        } // --- End of 'catch' block.

        try
        {
        	File poFilesDir = instance.getExternalFilesDir(null);
        	
        	if (poFilesDir != null)
        	{
        		poFilesDir = new File(poFilesDir.getAbsoluteFile()+"/assets");
        		m_szDownloadedAssetsPath = new String( poFilesDir.getAbsolutePath() );
    	    
        		FileInputStream poFileInputStream = new FileInputStream(m_szDownloadedAssetsPath+"/"+CHECK_FILENAME);

        		if (poFileInputStream != null)
        		{
        			DataInputStream poDataStream = new DataInputStream(poFileInputStream);
        			m_iLastCheckWeekOfYear = poDataStream.readInt();
        			m_iLastCheckYear = poDataStream.readInt();
        			m_iLastVersionCode = poDataStream.readInt();
        			m_iLastCheckDay = poDataStream.readInt();
        			m_szDeviceId = poDataStream.readUTF();
        			poDataStream.close();
        			if ((m_szDeviceId != null) && 
        				!(m_szDeviceId.equalsIgnoreCase(getDeviceId_2())))
        			{
        				ShowMarket ();
        				return EDT_AssetsStatus.DT_ASSETS_NOT_INSTALLED;
        			}
        			m_eAssetsType = EDT_AssetsType.DT_DOWNLOADED_ASSETS;
        			return EDT_AssetsStatus.DT_ASSETS_INSTALLED;
        		}
        	}
        } // --- End of 'try' block.
        catch (IOException e)
        {
        } // --- End of 'catch' block.
        
        // No check file anywhere: data must be downloaded.
        return EDT_AssetsStatus.DT_ASSETS_NOT_INSTALLED;
	}
	

	/**
	 * Builds the server script URL; the code interleaves three 8-digit CRC hex strings, so hexCRC
	 * "01234567", device "89abcdef" and title "fedcba98" give "08f19e2ad3bc4cb5da6e97f8".
	 */
	public static String composeProductionUrl (String i_szProductName, String i_szCommand)
	{
    	String		hexDeviceId = getDeviceId_2();      
    	
    	String		hexTitle = getHex(i_szProductName);
    	
    	// The check part is the CRC of the title hash followed by the device hash.
    	String		hexCRC = getHex(hexTitle+hexDeviceId);
    	
    	// getHex always returns at least eight characters, so indexes 0 to 7 are in range.
    	String		szCode = ""+
    			hexCRC.charAt(0)+hexDeviceId.charAt(0)+hexTitle.charAt(0)+
    			hexCRC.charAt(1)+hexDeviceId.charAt(1)+hexTitle.charAt(1)+
    			hexCRC.charAt(2)+hexDeviceId.charAt(2)+hexTitle.charAt(2)+
    			hexCRC.charAt(3)+hexDeviceId.charAt(3)+hexTitle.charAt(3)+
    			hexCRC.charAt(4)+hexDeviceId.charAt(4)+hexTitle.charAt(4)+
    			hexCRC.charAt(5)+hexDeviceId.charAt(5)+hexTitle.charAt(5)+
    			hexCRC.charAt(6)+hexDeviceId.charAt(6)+hexTitle.charAt(6)+
    			hexCRC.charAt(7)+hexDeviceId.charAt(7)+hexTitle.charAt(7); 		
	
    	// Stays "unknown" if the package lookup fails.
    	String szAppVersion = "unknown";

    	try
    	{
    		szAppVersion = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
    	}
    	catch (NameNotFoundException e)
    	{
    	}
		// The query carries the code, the data version and the app version name, each URL-encoded.
		String szProductionURL = "http://games.studio.example/gamespack/"+i_szProductName+"/"+i_szCommand+".php?code="+URLEncoder.encode(szCode)+"&ver="+URLEncoder.encode(REMOTE_DATA_VERSION)+"&mk_ver="+URLEncoder.encode(szAppVersion);
		return szProductionURL;
	}
	
	/**
	 * Gives every pack a remote timestamp: from the server script when it is in use, otherwise a
	 * fixed 1.
	 */
	public static void updateRemoteTimeStamp()
	{
    	if (USE_PHP_ON_DISTRIBUTION && nativeCppTargetIsDistribution())
    	{
    		boolean    bDataCorrupted = false;
    		int        iIndex;

    		// One request lists every pack as pack0, pack1 and so on, in package order.
    		String szRemoteTimeStampListUrl = composeProductionUrl (nativeGetGameName(), "downloadInfoList");
    		for (iIndex = 0; iIndex < s_poAssetsDownloadPackage.getSize(); iIndex++)
    		{
    			DownloadAssetsInfo poDownloadAssetInfo = s_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
    			
				String szTimeStampPack = poDownloadAssetInfo.getFileNameDest();

				szRemoteTimeStampListUrl += "&pack"+iIndex+"="+URLEncoder.encode (szTimeStampPack);

    		}
    		
    		try
    		{
    			URL poUrl = new URL(szRemoteTimeStampListUrl);
    			HttpURLConnection oUrlConnection = (HttpURLConnection)poUrl.openConnection();
    			oUrlConnection.setConnectTimeout(SERVER_TIMESTAMP_CONNECTION_TIMEOUT);
    			oUrlConnection.setReadTimeout(SERVER_TIMESTAMP_READ_TIMEOUT);
    			// The reply is read as one decimal timestamp per line, in the same order as the
    			// packs.
    			DataInputStream dataStream = new DataInputStream(oUrlConnection.getInputStream());

    			try
    			{
    				for (iIndex = 0; iIndex < s_poAssetsDownloadPackage.getSize(); iIndex++)
    				{
    					DownloadAssetsInfo poDownloadAssetInfo = s_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
    					
    					// A missing line makes readLine return null and parseLong throw, marking
    					// the data corrupted like any non-numeric line.
    					long lTimeStamp = Long.parseLong(dataStream.readLine()); 
    					poDownloadAssetInfo.setTimestamp(lTimeStamp);
    				}
    			}
    			catch (NumberFormatException e)
    			{
    				bDataCorrupted = true;
    			}
    			finally
    			{
    				dataStream.close();
    			}
    		}
    		catch (Exception e)
    		{
    			bDataCorrupted = true;
    			
    		}

    		// Any failure resets all timestamps to 0, including those already parsed.
    		if (bDataCorrupted)
    		{
    			for (iIndex = 0; iIndex < s_poAssetsDownloadPackage.getSize(); iIndex++)
    			{
    				DownloadAssetsInfo poDownloadAssetInfo = s_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
    				
    				poDownloadAssetInfo.setTimestamp (0);
    			}
    		}
    	}
    	else
    	{
			for (int iIndex = 0; iIndex < s_poAssetsDownloadPackage.getSize(); iIndex++)
			{
				DownloadAssetsInfo poDownloadAssetInfo = s_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
				
				poDownloadAssetInfo.setTimestamp (1);
			}
    	}
	}
	
	
	/**
	 * Yes finishes and exits the process; No only clears the request flag so a later request can
	 * show the dialog again.
	 */
	private void internalShowExitDialog()
	{
		AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(instance);
		oAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		oAlertDialog.setTitle(R.string.app_name);
		oAlertDialog.setMessage(R.string.exit_dialog_really_quit);
		oAlertDialog.setPositiveButton(R.string.exit_dialog_yes,
									   new DialogInterface.OnClickListener()
									   {
										   public void onClick(DialogInterface dialog,int which)
										   {
											   finish();
											   System.exit(0);
										   }
									   });
		oAlertDialog.setNegativeButton(R.string.exit_dialog_no,
									   new DialogInterface.OnClickListener()
									   {
										   public void onClick(DialogInterface dialog,int which)
										   {
											   s_bExitDialogRequest = false;
										   }
									   });
		oAlertDialog.show();
	}

	private void ShowKindleAlert()
	{
		AlertDialog.Builder oAlertDialog = new AlertDialog.Builder(this);
		oAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		oAlertDialog.setTitle(R.string.app_name);
		oAlertDialog.setMessage(R.string.kindle_alert);
		// Not cancelable: the only way out is the button, which ends the app.
		oAlertDialog.setCancelable(false);
		oAlertDialog.setPositiveButton(R.string.kindle_alert_ok,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
					System.exit(0);
				}
		});
		oAlertDialog.show();
	}
	
	/**
	 * Replaces any other overlay with the splash popup and its spinning gear; returns early if the
	 * splash is already up.
	 */
	private void showSplashScreen()
	{
    	if(s_poPopupWindow != null)
    	{
    		if (s_eLayoutType == EDT_LayoutType.DT_SPLASH_LAYOUT)
    		{
    			return;
    		}
    		else
    		{
    			unloadLayout();
    		}
    	}
    	
		// Built on the UI thread so it may be called from worker callbacks; when called from the
		// UI thread it runs immediately.
		runOnUiThread(new Runnable() {
        	public void run()
        	{
        	    LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        	    View popupView = layoutInflater.inflate(R.layout.load, null);
        	    // A full-screen popup laid over an empty LinearLayout set as content; the layout
        	    // type is recorded only once the popup exists.
        	    s_poPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        		LinearLayout mainLayout = new LinearLayout(instance); 
 			 
        		MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT); 
        		params.setMargins(0, 0, 0, 0);
        		instance.setContentView(mainLayout, params);
        		s_poPopupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
        		s_poPopupWindow.update();
             
        		Animation poRotation = AnimationUtils.loadAnimation(popupView.getContext(), R.anim.rotation);
        		// The rotation repeats forever while the splash is up.
        		poRotation.setRepeatCount(Animation.INFINITE);
             
        		ImageView poGear = (ImageView)popupView.findViewById(R.id.gear);
        		poGear.startAnimation(poRotation);
        		s_eLayoutType = EDT_LayoutType.DT_SPLASH_LAYOUT;
        	}
		});
	}
	
	/**
	 * Same pattern with the download layout; the popup is shown only once the GL view exists,
	 * though the layout type is recorded either way.
	 */
	private void showDownloadLayout()
	{
		if(s_poPopupWindow != null)
		{
			if (s_eLayoutType == EDT_LayoutType.DT_DOWNLOAD_LAYOUT)
			{
				return;
			}
			else
			{
				unloadLayout();
			}
		}
		
		runOnUiThread(new Runnable() {
			public void run()
			{
				LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View popupView = layoutInflater.inflate(R.layout.main, null);
				s_poPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				LinearLayout mainLayout = new LinearLayout(instance); 
	 
				MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT); 
				params.setMargins(0, 0, 0, 0); 
				instance.setContentView(mainLayout, params);
				if(nativeIsGLViewCreated())
				{
					s_poPopupWindow.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
					s_poPopupWindow.update();
				}
				s_eLayoutType = EDT_LayoutType.DT_DOWNLOAD_LAYOUT;
			}
		});
	}

	/**
	 * Same pattern with the track-loading layout and its spinning gear.
	 */
	private void showLoadingTracksLayout()
	{
		if(s_poPopupWindow != null)
		{
			if (s_eLayoutType == EDT_LayoutType.DT_LOADING_TRACKS_LAYOUT)
			{
				return;
			}
			else
			{
				unloadLayout();
			}
		}
		
		runOnUiThread(new Runnable() {
			public void run()
			{
				LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View popupView = layoutInflater.inflate(R.layout.load_tracks, null);
				s_poPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				LinearLayout loadingTracksLayout = new LinearLayout(instance); 
	 
				MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT); 
				params.setMargins(0, 0, 0, 0); 
				instance.setContentView(loadingTracksLayout, params);
				s_poPopupWindow.showAtLocation(loadingTracksLayout, Gravity.NO_GRAVITY, 0, 0);
				s_poPopupWindow.update();
				
				Animation poRotation = AnimationUtils.loadAnimation(popupView.getContext(), R.anim.rotation);
	     		poRotation.setRepeatCount(Animation.INFINITE);
	     
	     		ImageView poGear = (ImageView)popupView.findViewById(R.id.gear);
	     		poGear.startAnimation(poRotation);
	     		s_eLayoutType = EDT_LayoutType.DT_LOADING_TRACKS_LAYOUT;
			}
		});
	}
	
	/**
	 * No popup is built: removing any overlay and recording the game layout type is all it does.
	 */
	private void showGameLayout()
	{
       	if(s_poPopupWindow != null)
    	{
    		if (s_eLayoutType == EDT_LayoutType.DT_GAME_LAYOUT)
    		{
    			return;
    		}
    		else
    		{
    			unloadLayout();
    		}
    	} 
		
		s_eLayoutType = EDT_LayoutType.DT_GAME_LAYOUT;
	}
		
	/**
	 * Dismisses and forgets the shared popup; safe to call when none is shown. The layout type is
	 * left as it was.
	 */
	private void unloadLayout()
	{
        if(s_poPopupWindow != null)
        {
        	s_poPopupWindow.dismiss();
        	s_poPopupWindow = null;
            Log.i("FatCat","Java: popup window dismissed!");
        }
	}
	
	/**
	 * Returns the latest created activity, null before the first onCreate.
	 */
	public static Launcher getInstance()
	{
		return instance;
	}

	protected boolean IsAlive()
	{
    	return m_bAlive;
	}
    /**
     * Returns the 8-digit CRC32 hex of the device identifier
     * (IMEI if available, else serial number, else Android ID).
     * @return hex checksum for that device
     */
    public static String getDeviceId_2()
    {
    	// The identifier is picked once and cached; only its hash is returned.
    	if(s_szDeviceID == null)
    	{
        	s_szDeviceID = Settings.Secure.getString(getInstance().getApplicationContext().getContentResolver(),
    	            Settings.Secure.ANDROID_ID);
        	

        	// Each later source overrides the previous one, so the final priority is IMEI, then
        	// serial, then Android ID.
        	if(Integer.parseInt(Build.VERSION.SDK) >= 9)
        	{
        		String szDeviceSerial = Build.SERIAL;
        		
        		if(szDeviceSerial != null && szDeviceSerial.length() > 0)
        		{
        			s_szDeviceID = szDeviceSerial;
        		}
        	}
        	
        	// The telephony service may be absent on devices without it, hence the null check.
        	TelephonyManager telephonyManager = ((TelephonyManager)getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        	if(telephonyManager != null)
        	{
        		String szIMEI = telephonyManager.getDeviceId();
            	if(szIMEI != null && szIMEI.length() > 0)
            	{
            		s_szDeviceID = szIMEI;
            	}
        	}
    	}

        // Hashing gives a fixed eight hex digits whatever the identifier's length.
        return getHex(s_szDeviceID);
    }
    
    public static String getHex(String i_szInput)
    {
    	// Bytes use the platform default charset, so the hash depends on it for non-ASCII input.
    	byte[] aBytes = i_szInput.getBytes();
    	
    	Checksum oChecksum = (Checksum) new CRC32();
    	oChecksum.update(aBytes, 0, aBytes.length);
    	// CRC32 values range up to ffffffff; shorter hex strings are left-padded with zeros, e.g.
    	// 1a2b3c becomes 001a2b3c.
    	String szRet = Long.toHexString(oChecksum.getValue());
    	while( szRet.length() < 8 ) szRet = "0" + szRet;
        return szRet;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public static AssetManager getAssetManager()
    {
    	return instance.getAssets();
    }
    
    public static void setGameCanExit(boolean i_bGameCanExit)
    {
    	// Only stored here and by executeDownload.
    	m_bGameCanExit = i_bGameCanExit;
    }

    private boolean initialized = false;
    private MusicPlayer musicPlayer = null;

	public static void ConnectToGooglePlayGames(boolean signInClicked)
	{
		// The Play Games wrappers do nothing, or return false, when enableGooglePlayGames is off.
		if(enableGooglePlayGames) { GPGManager.connect(signInClicked); }
	}
	
	public static boolean IsGooglePlayGamesConnected()
	{
		return enableGooglePlayGames ? GPGManager.isSignedIn() : false;
	}

	public static void UnlockAchievement(String id)
	{
		if(enableGooglePlayGames) { GPGManager.unlockAchievement(id); }
	}

	public static void ShowAchievements()
	{
		if(enableGooglePlayGames) { GPGManager.showAchievements(); }
	}

	public static void ShowLeaderboard(String id)
	{
		if(enableGooglePlayGames) { GPGManager.showLeaderboard(id); }
	}

	public static void SubmitValueToLeaderboard(String id, long value)
	{
		if(enableGooglePlayGames) { GPGManager.submitValueToLeaderboard(id, value); }
	}

	
	////////////Video Play mode//////////////
	public static void VideoPlayerPlay(final String i_szFileName, boolean skippable)
	{
		// The player gets the current display size in pixels.
		int w = instance.getWindowManager().getDefaultDisplay().getWidth();
		int h = instance.getWindowManager().getDefaultDisplay().getHeight();			
		// The file name is parsed as a URI as given.
		Uri playableUri = Uri.parse(i_szFileName);
		
	    VideoPlayer.loadAndPlay(instance, playableUri, w, h, skippable);
	}
	
	public static void VideoPlayerStop()
	{
		VideoPlayer.stop(true);
	}
	
	////////////Music Play mode//////////////
	public static void MusicPlayerPlay(final String i_szFileName )
	{
		// The music wrappers do nothing, or return false, once the player is released or before
		// initGame creates it.
		if(instance.musicPlayer != null)
		{
			instance.musicPlayer.play(i_szFileName);
		}
	}
    
	public static void MusicPlayerStop()
	{
		if(instance.musicPlayer != null)
		{
			instance.musicPlayer.stop();
		}
	}
	public static void MusicPlayerPause()
	{
		if(instance.musicPlayer != null)
		{
			instance.musicPlayer.pause();
		}
	}
	
	public static void MusicPlayerResume()
	{
		if(instance.musicPlayer != null)
		{
			instance.musicPlayer.resume();
		}
	}
	
	public static void MusicPlayerSetGain(float i_fVolume)
	{
		if(instance.musicPlayer != null)
		{
			instance.musicPlayer.setGain(i_fVolume);
		}
	}
	
	public static void MusicPlayerSetLoop(boolean i_bLoop)
	{
		if(instance.musicPlayer != null)
		{
			instance.musicPlayer.setLoop(i_bLoop);
		}
	}
	
	public static boolean MusicPlayerIsPlaying()
	{
		return (instance.musicPlayer != null) ? 
				instance.musicPlayer.isPlaying() : false;
	}
	
	public static void MusicPlayerRelease()
	{
		if(instance.musicPlayer != null)
		{
			instance.musicPlayer.release();
			// Clearing the field makes later wrapper calls no-ops until initGame creates a new
			// player.
			instance.musicPlayer = null;
		}
	}
	
	/**
	 * Called by the expansion downloader; the popup must be up because its views are updated
	 * without a null check on the window.
	 */
	public void onDownloadStateChanged(int newState)
	{
		switch (newState)
		{
			case IDownloaderClient.STATE_COMPLETED:
				// On completion the path of the new file is passed to native code and the game
				// starts if alive.
				s_bDownloadingData = false;
				try
				{
					Context context = getApplicationContext();
					int packageVersion = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionCode;

					String[] expansionFileName = APKExpansionSupport.getAPKExpansionFiles(getApplicationContext(), packageVersion, packageVersion);
					// If no expansion file is found despite completion, the failed-fetch text is
					// shown and the game is not started.
					if (expansionFileName.length > 0)
					{
						nativeSetObbFileName(expansionFileName[0]);
					}
					else
					{
						TextView poStatusTextView = (TextView) s_poPopupWindow
								.getContentView().findViewById(R.id.status);
						if (poStatusTextView != null)
						{
							poStatusTextView
									.setText(Helpers
											.getDownloaderStringResourceIDFromState(IDownloaderClient.STATE_FAILED_FETCHING_URL));
						}
						break;
					}
				}
				catch (NameNotFoundException e)
				{
				}
				if (instance.IsAlive())
				{
					instance.initGame();
				}
				break;
			// Any other state shows the downloader library's own text for that state.
			default:
				TextView poStatusTextView = (TextView) s_poPopupWindow.getContentView().findViewById(R.id.status);
				if (poStatusTextView != null)
				{
					poStatusTextView.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
				}
				break;
		}
	}
	
	
	
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Wall-clock time in milliseconds; the first callback sets the start time.
		Time oTime = new Time ();
		oTime.setToNow ();
		long lActual = oTime.toMillis (false);
		if (m_lDownloadTimeStart == 0)
		{
			m_lDownloadTimeStart = lActual;
		}
		
		// Whole percent, e.g. 30,000,000 of 120,000,000 bytes gives 25.
		long lProgress = progress.mOverallProgress * 100 / progress.mOverallTotal;   
		
		// Picks 0 to 3 from the later of elapsed time in 8-second steps and progress in 25% steps;
		// e.g. 20 s at 25% gives max(2,1) % 4 = 2.
		int iCurrentImage = (int)Math.max ((lActual - m_lDownloadTimeStart) / 8000, lProgress / 25) % 4;

		
		ProgressBar poProgressBar = (ProgressBar)s_poPopupWindow.getContentView().findViewById(R.id.progressBar);
		if(poProgressBar != null)
		{
			poProgressBar.setProgress((int) lProgress);
		}
		
		TextView poPercentageTextView = (TextView)s_poPopupWindow.getContentView().findViewById(R.id.percentage);
		if(poPercentageTextView != null)
		{
			poPercentageTextView.setText(String.valueOf(lProgress) + "%");
		}
		
		// Tenths of progress choose the status text: 25% gives 2 and downloading2; below 10% and
		// at 100% the default downloading0 is used.
		int iCurrentText = (int)(lProgress / 10);
		
		TextView poStatusTextView = (TextView)s_poPopupWindow.getContentView().findViewById(R.id.status);
		if (poStatusTextView != null)
		{
			switch (iCurrentText)
			{
			case 1:
				poStatusTextView.setText(R.string.downloading1);
				break;
			case 2:
				poStatusTextView.setText(R.string.downloading2);
				break;
			case 3:
				poStatusTextView.setText(R.string.downloading3);
				break;
			case 4:
				poStatusTextView.setText(R.string.downloading4);
				break;
			case 5:
				poStatusTextView.setText(R.string.downloading5);
				break;
			case 6:
				poStatusTextView.setText(R.string.downloading6);
				break;
			case 7:
				poStatusTextView.setText(R.string.downloading7);
				break;
			case 8:
				poStatusTextView.setText(R.string.downloading8);
				break;
			case 9:
				poStatusTextView.setText(R.string.downloading9);
				break;
			default:
				poStatusTextView.setText(R.string.downloading0);
			}
		}
		
		// The background is set only when a view with that id is in the current hierarchy.
		View poGameLayout = findViewById (R.id.gamelayout);

		if (poGameLayout != null)
		{
			switch (iCurrentImage)
			{
			case 1:
				poGameLayout.setBackgroundResource(R.drawable.download);
				break;
			case 2:
				poGameLayout.setBackgroundResource(R.drawable.download);
				break;
			case 3:
				poGameLayout.setBackgroundResource(R.drawable.download);
				break;
			default:
				poGameLayout.setBackgroundResource(R.drawable.download);
				break;
			}
		}
	}

	public void onServiceConnected(Messenger m)
	{
		// Registers this client's messenger with the service so state and progress callbacks reach
		// this activity.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}
	
	private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;     
    
	private static boolean			s_bDeleteAssetsDone = false;
	
	private void deleteAssets()
	{
		// Runs once per process; the flag is set before the task starts, so a second call during
		// deletion does nothing.
		if (!s_bDeleteAssetsDone)
		{
			s_bDeleteAssetsDone = true;
			
			AsyncTask<Void, Void, Integer> poTask = new AsyncTask<Void, Void, Integer>()
			{
				@Override
				protected Integer doInBackground(Void... params)
				{
					// Both possible download locations are removed on a worker thread.
					File poFilesDir = getDir("assets", MODE_PRIVATE);
					if (poFilesDir != null)
					{
						File poFile = new File(poFilesDir.getAbsolutePath());
			
						if (poFile.exists())
						{
							deleteRecursive(poFile);
						}
					}
					
					File poExternalDir = instance.getExternalFilesDir(null);
					if (poExternalDir != null)
					{
						File poFile = new File(poExternalDir.getAbsolutePath()+"/assets");
						
						if (poFile.exists())
						{
							deleteRecursive(poFile);
						}
					}
					
					return new Integer (1);
				}
			};
			
			poTask.execute();
		}
	}
		
	    /**
     * Delete files and Recursive directory
     */
    private void deleteRecursive(File i_poDir)
    {
    	// Depth-first: children go first because a directory is only deleted once it is empty.
    	if (i_poDir.isDirectory())
    	{
            String[]	aszChildren = i_poDir.list();
            
            for (int iIndex = 0; iIndex < aszChildren.length; iIndex++)
            {
            	File poChildFile = new File(i_poDir, aszChildren[iIndex]);
            	
            	deleteRecursive(poChildFile);
            }
    	}

    	i_poDir.delete();
    }

	public static boolean isControllerConnected()
	{
        // True as soon as any input device reports all gamepad bits or all joystick bits in its
        // sources.
        boolean bConnected = false;
        
        // Get the device ids.
        int[] deviceIds = InputDevice.getDeviceIds();

        // Iterate using a for loop.
        for (int deviceId : deviceIds)
        {

            // Get the InputDevice by deviceId.
            InputDevice dev = InputDevice.getDevice(deviceId);

            // Get the Sources of the device.
            int sources = dev.getSources();

            // Verify that the device has gamepad buttons, control sticks, or both.
            if  (
            ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
            || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
            )
            {
            bConnected = true;
            break;
            }
        }
        
        return bConnected;
	}

	public static boolean isReachable()
	{
		ConnectivityManager cm = (ConnectivityManager) instance.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// No active network gives false; connecting counts as reachable.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return (activeNetwork != null &&
				activeNetwork.isConnectedOrConnecting());
	}

	public static String GetVersionName()
	{
		// Empty string when the package lookup fails.
		String szVersion = "";
        try
        {
           Context context = instance.getApplicationContext();
           szVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(Exception e)
        {
        	// Do Nothing	
        }
         
        return szVersion;
	}
	
	public static void ShowConsentDialog()
	{
		AdManager.ShowConsentDialog();
	}

	public static void ShowInterstitial()
	{
		if(enableAdvertising)
		{
			if(!AdManager.showAd())
			{
				Log.i("FatCat","Java: INTERSTITIAL AD NOT READY");
				instance.runOnUiThread(new Runnable(){
					public void run()
					{
						AdManager.reload(instance);
					}});
			}
		}
	}

	public static void HideInterstitial()
	{
		if(enableAdvertising)
		{
			AdManager.reload(instance);
		}
	}

	public static void ShowVideoAd()
	{
		VideoAdManager.showAd();
	}

	public static void ReloadVideoAd()
	{
		Log.i("FatCat","Java: INTERSTITIAL AD NOT READY");
		if(enableAdvertising)
		{
			VideoAdManager.reload(instance);
		}
	}

	public static int GetDeviceOrientation()
	{
		return screenOrientation;
	}

	public static long GetTotalRam()
	{
		// Returns MemoryInfo.availMem, in bytes.
		ActivityManager actManager = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
		   ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		   actManager.getMemoryInfo(memInfo);
		   return memInfo.availMem;
	}

	public static String GetDataPath()
	{
		String szDataPath = "";
		// Expansion installs use the OBB directory, downloaded installs the download path; bundled
		// assets give an empty string.
		if (EDT_InstallerType.eIT_Google == m_eInstallerType)
		{
			szDataPath = instance.getObbDir().getAbsolutePath();
		}
		else if (m_eAssetsType == EDT_AssetsType.DT_DOWNLOADED_ASSETS)
		{
			szDataPath = m_szDownloadedAssetsPath;
		}
		
		return szDataPath;
	}
	
	public static String GetInternalPath()
	{
		return instance.getFilesDir().getAbsolutePath();
	}
	
	public static void DeleteAllFiles(String i_szFileName)
	{
		File poFilesDir = new File(i_szFileName);
		// Only direct children are deleted; a non-empty subdirectory stays because File.delete
		// fails on it.
		if (poFilesDir.isDirectory())
		{
			String[]	aszChildren = poFilesDir.list();

			for (int iIndex = 0; iIndex < aszChildren.length; iIndex++)
			{
				new File(poFilesDir, aszChildren[iIndex]).delete();
			}
		}
	}
	
	public static void ScheduleNotification(String i_szTitle, String i_szText, String i_szLink, int i_iNotificationID, int i_iYear, int i_iMonth, int i_iDay)
	{
		// The current time is taken first, and the same calendar is then moved to the target day.
		Calendar oCal = Calendar.getInstance(); 
		long lTimeStamp = oCal.getTimeInMillis();

	  	// The month argument is 1-based while Calendar months start at 0, so 3 becomes 2.
	  	oCal.set(Calendar.MONTH, i_iMonth-1);
	  	oCal.set(Calendar.YEAR, i_iYear);
	  	oCal.set(Calendar.DAY_OF_MONTH, i_iDay);
	  	// Fires at 13:10:00 local time; milliseconds keep their current value.
	  	oCal.set(Calendar.HOUR_OF_DAY, 13);
	  	oCal.set(Calendar.MINUTE, 10);
	  	oCal.set(Calendar.SECOND, 0);
	  	long notify_time = oCal.getTimeInMillis();
	  	// Targets already past are dropped silently.
	  	if (notify_time < lTimeStamp) return;

        Intent notificationIntent = new Intent(instance, AlarmReceiver.class);
        notificationIntent.putExtra("STRING_TITLE",i_szTitle);
        notificationIntent.putExtra("STRING_CONTENT",i_szText);
        notificationIntent.putExtra("LINK",i_szLink);
        notificationIntent.putExtra("NOTIFICATION_ID",i_iNotificationID);
        // The notification id is also the request code, so scheduling the same id again replaces
        // the earlier alarm and its extras.
        PendingIntent contentIntent = PendingIntent.getBroadcast(instance, i_iNotificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
        
        // RTC_WAKEUP wakes the device at the wall-clock time to deliver the broadcast to
        // AlarmReceiver.
        alarmManager.set(AlarmManager.RTC_WAKEUP, notify_time, contentIntent);
	}

	// Short aliases of the entry points above
	public static int __a()
	{
		return GetDeviceOrientation();
	}

	public static long __b()
	{
		return GetTotalRam();
	}

	public static String __c()
	{
		return GetDataPath();
	}

	public static String __ip()
	{
		return GetInternalPath();
	}

	public static void __d(String itemStoreKey, boolean isConsumable)
	{
		addItem(itemStoreKey, isConsumable);
	}

	public static void __e()
	{
		getItemsInfo();
	}

	public static void __f(String itemStoreKey, boolean isConsumable)
	{
		purchaseItem(itemStoreKey, isConsumable);
	}

	public static void __g(boolean notifyPurchase)
	{
		checkItemsPurchased(notifyPurchase);
	}

	public static void __h()
	{
		showExitDialog();
	}

	public static String __gpk()
	{
		return getPrivateKey();
	}

	public static void __svr(byte[] titleArray, byte[] messageArray)
	{
		showVoucherRequest(titleArray, messageArray);
	}

	public static void __sve(byte[] titleArray, byte[] messageArray)
	{
		showVoucherError(titleArray, messageArray);
	}

	public static void __i(String path)
	{
		DeleteAllFiles(path);
	}

	public static void __aa()
	{
		resumeMainActivity();
	}

	public static boolean __z(String i_szFileName, int o_ppBuffer, int o_pSize, int i_iOffset)
	{
		// The three int arguments pass through readFile to nativeRead unchanged.
		return readFile(i_szFileName, o_ppBuffer, o_pSize, i_iOffset);
	}

	public static boolean __ac()
	{
		return isShowingSplashScreen();
	}

	public static void __va(String i_szFileName, boolean skippable)
	{
		VideoPlayerPlay(i_szFileName, skippable);
	}

	public static void __vb()
	{
		VideoPlayerStop();
	}

	public static void __ma(String i_szFileName)
	{
		MusicPlayerPlay(i_szFileName);
	}

	public static void __mb()
	{
		MusicPlayerStop();
	}

	public static void __mc()
	{
		MusicPlayerPause();
	}

	public static void __md()
	{
		MusicPlayerResume();
	}

	public static void __me(float i_fVolume)
	{
		MusicPlayerSetGain(i_fVolume);
	}

	public static void __mf(boolean i_bLoop)
	{
		MusicPlayerSetLoop(i_bLoop);
	}

	public static boolean __mg()
	{
		return MusicPlayerIsPlaying();
	}

	public static void __mh()
	{
		MusicPlayerRelease();
	}

	public static void __ad()
	{
		ShowInterstitial();
	}

	public static void __had()
	{
		HideInterstitial();
	}

	public static void __vad()
	{
		ShowVideoAd();
	}

	public static void __rvad()
	{
		ReloadVideoAd();
	}

	public static boolean __gpgis()
	{
		return IsGooglePlayGamesConnected();
	}

	public static void __gpgc(boolean signInClicked)
	{
		ConnectToGooglePlayGames(signInClicked);
	}

	public static void __gpga(String id)
	{
		UnlockAchievement(id);
	}

	public static void __gpgsa()
	{
		ShowAchievements();
	}

	public static void __gpgsl(String id)
	{
		ShowLeaderboard(id);
	}

	public static void __gpgsvl(String id, long value)
	{
		SubmitValueToLeaderboard(id, value);
	}

	public static void __le(String event)
	{
		logEvent(event);
	}

	public static void __lewp(String event, Map params)
	{
		logEvent(event, params);
	}

	public static void __sn(String title, String message, String link, int notificationID, int year, int month, int day)
	{
		ScheduleNotification(title, message, link, notificationID, year, month, day);
	}

	public static boolean __gc()
	{
		return isControllerConnected();
	}

	public static String __di()
	{
		return getDeviceId_2();
	}

	public static boolean __ir()
	{
		return isReachable();
	}

	public static String __gvn()
	{
		return GetVersionName();
	}

	public static void __scd()
	{
		ShowConsentDialog();
	}
}
