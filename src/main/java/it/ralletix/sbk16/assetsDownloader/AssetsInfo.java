/*
 * Describes one zip archive to install: its installation path and its source, either the app's
 * packaged assets or a file path. open returns a ZipInputStream over the archive, or null if
 * anything fails. close closes that stream and, for internal assets only, deletes the file at the
 * installation path joined with the zip name. Callers pair each open with a close.
 */
package it.ralletix.sbk16.assetsDownloader;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import it.ralletix.sbk16.Launcher;

import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

public class AssetsInfo
{	
	//---------------------------------------------------------------------------------------------
    // ATTRIBUTES
	//---------------------------------------------------------------------------------------------
    
    private Launcher.EDT_AssetsType    	m_eAssetsType;

    private String						m_szInstallationPath = null; 
    private String						m_szZipFileName = null; 

	//---------------------------------------------------------------------------------------------
    // CONSTRUCTOR
	//---------------------------------------------------------------------------------------------
    
    public AssetsInfo(String i_szInstallationPath, String i_szZipFileName, Launcher.EDT_AssetsType i_eAssetsType)
    {
    	m_szInstallationPath = i_szInstallationPath;
    	m_szZipFileName = i_szZipFileName;
    	m_eAssetsType = i_eAssetsType;
    }
    
	//---------------------------------------------------------------------------------------------
    // METHODS
	//---------------------------------------------------------------------------------------------

    public String getInstallationPath() { return m_szInstallationPath; }
    public String getZipFileName() { return m_szZipFileName; }
    public Launcher.EDT_AssetsType getAssetsType() { return m_eAssetsType; }
    
    //------------------------------------------------------------------------------------------------------------
    
    public ZipInputStream open()
    {
    	try
    	{
    		FileInputStream poFileInputStream;
    		
    		// Internal archives are read through Launcher's asset manager; openFd works only for
    		// uncompressed assets.
    		if (m_eAssetsType == Launcher.EDT_AssetsType.DT_INTERNAL_ASSETS)
			{
    			AssetManager poAssetManager = Launcher.getAssetManager();
    			AssetFileDescriptor poFileDescriptor = poAssetManager.openFd(m_szZipFileName);    			
    			poFileInputStream = poFileDescriptor.createInputStream();
			}
			else
			{
				// Other types treat the zip name as a filesystem path.
				poFileInputStream = new FileInputStream(m_szZipFileName);
			}
    		
            if (poFileInputStream != null)
            {
            	return new ZipInputStream(poFileInputStream);
            }
    	}
        catch (Exception e)
    	{
            // Any exception, such as a missing file, is only logged, and the method returns null;
            // callers must check for it.
            Log.e("open", "Exception = "+e.getMessage()+e.getCause());
        }
    	
    	return null;
    }
    
    //------------------------------------------------------------------------------------------------------------
    
    public void close(ZipInputStream i_poZipInputStream)
    {
    	try
    	{
    		// A null stream from a failed open raises an exception that is caught here, and the
    		// delete step below still runs.
    		i_poZipInputStream.close();
    	}
        catch (Exception e)
    	{
            Log.e("open", "Exception = "+e.getMessage()+e.getCause());
        }
    	
    	if (m_eAssetsType == Launcher.EDT_AssetsType.DT_INTERNAL_ASSETS)
		{
			// The path is the installation path, a slash and the zip name; for example, "/data/x"
			// and "a.zip" give "/data/x/a.zip".
			AssetsDownloader.deleteFile(m_szInstallationPath+"/"+m_szZipFileName);
		}
    }
}
