/*
 * Holds an ordered list of download entries and a total byte count set by the caller. Each added
 * entry receives its list position as its index. DownloadAssetsInfo turns that index into its zip
 * info filename, so entries keep the same names only if they are added in the same order.
 * getDownloadAssetInfo accepts indices from 0 to getSize()-1 and throws for any other value.
 * clearAll empties the list but keeps the total byte count.
 */
package it.ralletix.sbk16.assetsDownloader;

import java.util.ArrayList;

public class AssetsDownloadPackage
{
	//---------------------------------------------------------------------------------------------
    // ATTRIBUTES
	//---------------------------------------------------------------------------------------------
    
    private ArrayList<DownloadAssetsInfo> 	m_poDownloadAssetsInfoArray;
    /**
     * Stored only through setTotalBytes and never computed from the entries.
     */
    private long							m_lTotalBytes;

	//---------------------------------------------------------------------------------------------
    // CONSTRUCTOR
	//---------------------------------------------------------------------------------------------
    
    public AssetsDownloadPackage()
    {
    	m_lTotalBytes = 0;
    	m_poDownloadAssetsInfoArray = new ArrayList<DownloadAssetsInfo>();
    }
    
	//---------------------------------------------------------------------------------------------
    // METHODS
	//---------------------------------------------------------------------------------------------
    
    public void addDownloadAssetInfo(String i_szFileNameDest, String i_szUrlSrc)
    {
    	// The index is the list size before the add, so the first entry is 0 and gets
    	// zip_infos_0.bin. After clearAll, numbering starts again at 0.
    	m_poDownloadAssetsInfoArray.add(new DownloadAssetsInfo(i_szFileNameDest, i_szUrlSrc, m_poDownloadAssetsInfoArray.size()));
    }

    //------------------------------------------------------------------------------------------------------------

    public DownloadAssetsInfo getDownloadAssetInfo(int i_iIndex)
    {
    	return m_poDownloadAssetsInfoArray.get(i_iIndex);
    }

    //------------------------------------------------------------------------------------------------------------

    public void setTotalBytes(long i_lSize)
    {
    	m_lTotalBytes = i_lSize;
    }
    
    //------------------------------------------------------------------------------------------------------------

    public long getTotalBytes()
    {
    	return m_lTotalBytes;
    }    
    
    //------------------------------------------------------------------------------------------------------------

    public int getSize()
    {
    	return m_poDownloadAssetsInfoArray.size();
    }
    
    //------------------------------------------------------------------------------------------------------------

    public void clearAll()
    {
    	// m_lTotalBytes is left unchanged.
    	m_poDownloadAssetsInfoArray.clear();
    }

}
