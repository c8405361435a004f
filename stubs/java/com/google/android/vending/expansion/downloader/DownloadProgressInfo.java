// Stand-in for the APK expansion downloader library's DownloadProgressInfo: the overall bytes done and total.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;
}
