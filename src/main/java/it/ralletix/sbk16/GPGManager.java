/*
 * Handles Google Play Games sign-in, achievements and leaderboards through static methods on one
 * shared instance, which also receives the GoogleApiClient's connection callbacks. init checks
 * that Play services are available and builds the client only if they are. connect starts a
 * connection, and a failed connection may launch the sign-in resolution screen with RC_SIGN_IN;
 * its result has to be passed to HandleActivityResult, which connects again. An achievement
 * unlocked while disconnected is stored and unlocked in onConnected, while leaderboard and
 * achievement screens do nothing unless isSignedIn.
 */
package it.ralletix.sbk16;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;

public class GPGManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private final static String TAG = "FatCat";
    /**
     * Only RC_SIGN_IN is checked in HandleActivityResult. showLeaderboard and showAchievements
     * start their screens with RC_LEADERBOARD and RC_ACHIEVEMENTS.
     */
    private final static int RC_SIGN_IN = 9001;
    private final static int RC_LEADERBOARD = 9002;
    private final static int RC_ACHIEVEMENTS = 9003;

    public GoogleApiClient googleApiClient;
    /**
     * True while a resolution screen is open; further connection failures are ignored until
     * HandleActivityResult clears it for RC_SIGN_IN.
     */
    private boolean resolvingConnection = false;
    /**
     * Lets the first connection failure open the sign-in screen on its own; after that, only a
     * connect(true) allows it.
     */
    private boolean autoStartSignInFlow = true;
    /**
     * Static, so it is set by connect even before init and keeps its value across release.
     */
    private static boolean signInClicked = false;

    public String lastAchievementId = "";
    /**
     * Only one pending unlock is kept: a second unlock before the connection succeeds overwrites
     * the stored id.
     */
    public boolean pendingAchievement = false;

    private static GPGManager instance = null;
    /**
     * Used to start the resolution and the achievement and leaderboard screens; each init replaces
     * it.
     */
    private static Activity activity = null;

    boolean serviceIsActive = false;

    public static void init(Activity p_game)
    {
    	activity = p_game;
    	Context p_context = p_game.getApplicationContext();
    	
        if (instance == null)
            instance = new GPGManager();

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(p_context);

        // Any result other than SUCCESS leaves the client unbuilt, and connect, unlockAchievement
        // and isSignedIn then treat the service as inactive.
        instance.serviceIsActive = (resultCode == ConnectionResult.SUCCESS);

        if ( instance.serviceIsActive == false)
        {
        	String errorMessage = GooglePlayServicesUtil.getErrorString(resultCode);
        	Log.e(TAG, "GooglePlayGames: " + errorMessage);
        } 
        else
        {
			
			instance.googleApiClient = new GoogleApiClient.Builder(activity).addConnectionCallbacks(instance).addOnConnectionFailedListener(instance).addApi(Plus.API)
			        .addScope(Plus.SCOPE_PLUS_LOGIN).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
		      
		    Log.i(TAG, "GooglePlayGames: init googleApiClient");
        }
    }

    public static void release()
    {
        if (instance != null && instance.googleApiClient != null)
        {
            instance.googleApiClient.disconnect();
        }
        instance = null;
    }

    public static boolean isActive()
    {
        return instance != null;
    }

    public static boolean isSignedIn()
    {
        // Each check guards the next dereference, so this returns false before init, after
        // release, or without a built client.
        return (instance != null) && instance.serviceIsActive && (instance.googleApiClient != null) && instance.googleApiClient.isConnected();
    }

	@Override
	public void onConnected(Bundle bundle)
	{
		Log.d(TAG, "GooglePlayGames: Sign in successful!");
		if(pendingAchievement)
		{
			// The client is connected now, so unlockAchievement unlocks directly instead of
			// storing the id again.
			unlockAchievement(lastAchievementId);
			pendingAchievement = false;
			lastAchievementId = "";
		}
	}

	@Override
	public void onConnectionSuspended(int i)
	{
		Log.d(TAG, "GooglePlayGames: connection suspended. Trying to reconnect.");
		googleApiClient.connect();
	}

	private boolean resolveConnectionFailure(ConnectionResult result, int requestCode, String fallbackErrorMessage)
	{
		boolean resolved = false;

		if (result.hasResolution()) {
			try {
				// Starts the sign-in screen; its result comes back to the activity with
				// requestCode. If the intent can't be sent, the code simply tries to connect
				// again.
				result.startResolutionForResult(activity, requestCode);
				resolved = true;
			} catch (IntentSender.SendIntentException e) {
				googleApiClient.connect();
			}
		}
		else
		{
			Log.e(TAG, fallbackErrorMessage);
		}

		// True only when a resolution screen was started; onConnectionFailed stores it in
		// resolvingConnection.
		return resolved;
	}

    public static void unlockAchievement(String p_achievementID)
    {
		if ( instance == null)
		{
			Log.e(TAG, "GooglePlayGames: GPGManager was not initialized");
		} 
		else if(instance.serviceIsActive)
		{
			if(instance.googleApiClient.isConnected())
			{
				Games.Achievements.unlock(instance.googleApiClient, p_achievementID);
			} 
			else 
			{
				// The id is stored before connecting, so onConnected finds it when the connection
				// succeeds.
				instance.pendingAchievement = true;
				instance.lastAchievementId = p_achievementID;
				instance.googleApiClient.connect();
			}
		}
		
    }

    public static void showAchievements()
    {
        if (isSignedIn())
        {
            activity.startActivityForResult(Games.Achievements.getAchievementsIntent(instance.googleApiClient), RC_ACHIEVEMENTS);
        }
    }

    public static void showLeaderboard(String p_leaderboardID)
    {
        if (isSignedIn())
        {
            activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(instance.googleApiClient, p_leaderboardID), RC_LEADERBOARD);
        }
    }

    public static void submitValueToLeaderboard(String p_leaderboardID, long p_value)
    {
        if (isSignedIn())
        {
            Games.Leaderboards.submitScore(instance.googleApiClient, p_leaderboardID, p_value);
        }
    }

    public static void connect(boolean p_userRequest)
    {
    	// Stored even when no connection is attempted; onConnectionFailed reads it to decide
    	// whether a failure may open the sign-in screen.
    	signInClicked = p_userRequest;

		if ( instance == null)
		{
			Log.e(TAG, "GooglePlayGames: GPGManager was not initialized");
		} 
		else 
		{
			if ((instance.googleApiClient != null) && instance.serviceIsActive)
			{
				Log.i(TAG, "GooglePlayGames: try to connect");
				instance.googleApiClient.connect();
				Log.i(TAG, "GooglePlayGames: connect called");
			}
		}
		
    }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		Log.d(TAG, "GooglePlayGames: connection failed, result: " + connectionResult);

		if (resolvingConnection)
		{
			Log.d(TAG, "GooglePlayGames: ignoring connection failure; already resolving.");
		}
		else if (signInClicked || autoStartSignInFlow)
		{
			// Both flags are cleared, so later failures open no new sign-in screen until
			// connect(true) is called.
			autoStartSignInFlow = false;
			signInClicked = false;
			resolvingConnection = resolveConnectionFailure(connectionResult, RC_SIGN_IN, "connection error");
		}

	}
	
	protected void onActivityResult(int requestCode, int responseCode, Intent intent){
		HandleActivityResult(requestCode, responseCode, intent);
	}
	
	static public boolean HandleActivityResult(int requestCode, int responseCode, Intent intent)
	{
		boolean bConnected = false;
		
		if ( isActive() && instance.serviceIsActive )
		{
			String responseString = "UNKNOWN";
			// The name is used only for logging; response codes not listed here stay "UNKNOWN".
			switch (responseCode) {
				case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
					responseString = "RESULT_APP_MISCONFIGURED";
					break;
				case GamesActivityResultCodes.RESULT_LEFT_ROOM:
					responseString = "RESULT_LEFT_ROOM";
					break;
				case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
					responseString = "RESULT_LICENSE_FAILED";
					break;

				case GamesActivityResultCodes.RESULT_NETWORK_FAILURE:
					responseString = "RESULT_NETWORK_FAILURE";
					break;
				case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
					responseString = "RESULT_RECONNECT_REQUIRED";
					break;
				case GamesActivityResultCodes.RESULT_SEND_REQUEST_FAILED:
					responseString = "RESULT_SEND_REQUEST_FAILED";
					break;
				case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
					responseString = "RESULT_SIGN_IN_FAILED";
					break;
				case GamesActivityResultCodes.RESULT_INVALID_ROOM:
					responseString = "RESULT_INVALID_ROOM";
					break;
				case Activity.RESULT_OK:
					responseString = "RESULT_OK";
					break;

			}

			// Results of the leaderboard and achievement screens fall through here and return
			// false.
			if (requestCode == RC_SIGN_IN)
			{
				
				Log.d(TAG, "GooglePlayGames:  onActivityResult requestCode == RC_SIGN_IN, " + "response=" +
						responseString + ", intent=" + intent);

				signInClicked = false;
				instance.resolvingConnection = false;
				if (responseCode == Activity.RESULT_OK)
				{
					Log.i(TAG, "GooglePlayGames: RESULT_OK, try to connect");
					instance.googleApiClient.connect();
					Log.i(TAG, "GooglePlayGames: connect called");
					// True means that a new connection was requested, not that it has been made;
					// success is reported later through onConnected.
					bConnected = true;
				}
				else
				{
					Log.i(TAG, "GooglePlayGames: unable to connect, response: " + responseString );
				}
			}
		}

		return bConnected;		
	}
}
