/*
 * Collects the archives to install and adds each archive's byte size to a running total as it is
 * added. getTotalBytes therefore covers every archive listed so far. The size comes from the asset
 * descriptor for internal assets and from the file length for other types. Entries are read back
 * by index, from 0 to getSize()-1.
 */
package it.ralletix.sbk16.assetsDownloader;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import it.ralletix.sbk16.Launcher;

import java.io.File;
import java.util.ArrayList;

public class AssetsInstallPackage
{
	//---------------------------------------------------------------------------------------------
    // ATTRIBUTES
	//---------------------------------------------------------------------------------------------
    
    private ArrayList<AssetsInfo> 		m_poAssetsInfoArray;
    private long						m_lTotalBytes;

	//---------------------------------------------------------------------------------------------
    // CONSTRUCTOR
	//---------------------------------------------------------------------------------------------
    
    public AssetsInstallPackage()
    {
    	m_lTotalBytes = 0;
    	m_poAssetsInfoArray = new ArrayList<AssetsInfo>();
    }
    
	//---------------------------------------------------------------------------------------------
    // METHODS
	//---------------------------------------------------------------------------------------------
    
    public void addAssetInfo(String i_szInstallationPath, String i_szZipFileName, Launcher.EDT_AssetsType i_eAssetType)
    {
    	// The entry is added before its size is read, so an archive whose size lookup fails is
    	// still listed but adds nothing to the total.
    	m_poAssetsInfoArray.add(new AssetsInfo(i_szInstallationPath, i_szZipFileName, i_eAssetType));
    	
    	try
    	{
    		if (i_eAssetType == Launcher.EDT_AssetsType.DT_INTERNAL_ASSETS)
			{
    			AssetManager poAssetManager = Launcher.getAssetManager();    			
    			AssetFileDescriptor poFileDescriptor = poAssetManager.openFd(i_szZipFileName);
    			// The length of this asset inside the APK.
    			m_lTotalBytes += poFileDescriptor.getLength();
    			// Only the length is needed, so the descriptor is closed at once.
    			poFileDescriptor.close();
			}
			else
			{
				File poFile = new File(i_szZipFileName);
				// File.length returns 0 for a missing file, so a missing external archive adds 0
				// without throwing.
				m_lTotalBytes += poFile.length();
			}
        }
        catch (Exception e)
        {
            Log.e("AddAssetsInfo", e.getMessage()+" "+e.getCause());
        }		    	
    }

    //------------------------------------------------------------------------------------------------------------

    public AssetsInfo getAssetInfo(int i_iIndex)
    {
    	return m_poAssetsInfoArray.get(i_iIndex);
    }

    //------------------------------------------------------------------------------------------------------------

    public long getTotalBytes()
    {
    	return m_lTotalBytes;
    }    
    
    //------------------------------------------------------------------------------------------------------------

    public int getSize()
    {
    	return m_poAssetsInfoArray.size();
    }
}
