// Stand-in for the APK expansion downloader library's IDownloaderService: a client hands the service
// the messenger it is to be told through.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
	void onClientUpdated(Messenger clientMessenger);
}
