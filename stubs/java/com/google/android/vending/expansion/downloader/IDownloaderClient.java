// Stand-in for the APK expansion downloader library's IDownloaderClient: what a download client is told,
// with the library's state numbers that the code and this stand-in use.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient
{
	int STATE_COMPLETED = 5;
	int STATE_FAILED_UNLICENSED = 15;
	int STATE_FAILED_FETCHING_URL = 16;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);
}
