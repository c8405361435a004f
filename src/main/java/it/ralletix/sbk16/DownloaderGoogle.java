/*
 * Gives the expansion-file downloader service the public key it checks licensing with, the salt it
 * uses, and the receiver class its alarms start.
 */
package it.ralletix.sbk16;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderGoogle extends DownloaderService
{
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	public static final byte[] SALT = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
	
	@Override
	public String getPublicKey()
	{
		return BASE64_PUBLIC_KEY;
	}
	
	@Override
	public byte[] getSALT()
	{
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName( )
	{
		return GoogleAlarmReceiver.class.getName();
	}
}
