/*
 * Opens a file packed in the app's assets and hands its file descriptor, start offset and length
 * to a subclass through setSource. openFile goes through internalOpenAssetFile, which returns the
 * result of setSource, or false when the asset can't be opened or no source was set.
 */
package it.ralletix.sbk16;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class AssetsUser
{
	protected boolean openFile(String i_szFileName)
	{
		return internalOpenAssetFile(i_szFileName);
	}
	
	/**
	 * Subclasses are expected to override this. The base version only logs. The descriptor is
	 * closed once this returns.
	 */
	protected boolean setSource(FileDescriptor i_pFileDescriptor, long i_lOffset, long i_lLength)
	{
		Log.e("FatCat", "wrong call to setSource");
		return true;
	}
	
	protected AssetsUser(Activity i_pActivity)
	{
		
	}

    protected boolean internalOpenAssetFile(String i_szFileName) 
    {
		boolean bRes = false;
		
		// The asset manager is read from a static field of Launcher, so it has to be set before
		// any file is opened.
		AssetManager pAssetManager = Launcher.assetManager;

		try 
		{
			// A missing asset throws an IOException, which is caught below and leaves the result
			// false.
			AssetFileDescriptor pAssetFileDescriptor = pAssetManager.openFd(i_szFileName);
    		
    		if ( pAssetFileDescriptor != null )
    		{
    			// The descriptor belongs to the whole package file, so the offset and length mark
    			// where this asset lies inside it.
    			long lOffset = pAssetFileDescriptor.getStartOffset();
    			long lFileSize = pAssetFileDescriptor.getLength();
    			FileDescriptor pFileDescriptor = pAssetFileDescriptor.getFileDescriptor();
    			
    			bRes = setSource(pFileDescriptor, lOffset, lFileSize);
    			pAssetFileDescriptor.close();
			} 
    		else
    		{
    			Log.e("FatCat", "File not found in Java:"+i_szFileName);
    		}
		}
		catch (IOException e) 
		{
			Log.e("FatCat","Error: "+e.getMessage()+" "+e.getCause());
		}
		return bRes;
	}
	
}
