// Stand-in for the APK expansion downloader library's Helpers: the text resource for a download state.
package com.google.android.vending.expansion.downloader;

public class Helpers
{
	public static int getDownloaderStringResourceIDFromState(int state)
	{
		switch (state)
		{
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				return R.string.state_failed_unlicensed;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				return R.string.state_failed_fetching_url;
			default:
				return R.string.state_unknown;
		}
	}
}
