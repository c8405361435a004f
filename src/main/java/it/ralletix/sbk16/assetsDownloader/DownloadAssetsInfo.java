/*
 * Records one download: its destination filename and source URL, plus a start offset, timestamp
 * and byte size. The last three stay 0 until the caller sets them. The constructor derives a
 * per-entry info filename from the index it is given.
 */
package it.ralletix.sbk16.assetsDownloader;

public class DownloadAssetsInfo
{
   private static final String ZIP_INFO_FILENAME_PREFIX = "zip_infos_";
   private static final String ZIP_INFO_FILENAME_EXTENSION = ".bin";
	
	//---------------------------------------------------------------------------------------------
    // ATTRIBUTES
	//---------------------------------------------------------------------------------------------
    
    private String	m_szFileNameDest = null; 
    private String	m_szUrlSrc = null; 
    private String	m_szZipInfoFileName = null; 
    /**
     * Offset, timestamp and size are stored only through their setters; nothing in this class
     * computes them.
     */
    private long	m_lStartOffset = 0;
    private long	m_lTimestamp = 0;
    private long	m_lByteSize = 0;

	//---------------------------------------------------------------------------------------------
    // CONSTRUCTOR
	//---------------------------------------------------------------------------------------------
    
    public DownloadAssetsInfo(String i_szFileNameDest, String i_szUrlSrc, int i_iIndex)
    {    	
    	m_szFileNameDest = i_szFileNameDest;
    	m_szUrlSrc = i_szUrlSrc;

    	// For example, index 2 gives "zip_infos_2.bin"; names are unique only as long as the
    	// indices are.
    	m_szZipInfoFileName = ZIP_INFO_FILENAME_PREFIX+i_iIndex+ZIP_INFO_FILENAME_EXTENSION;
    }
    
	//---------------------------------------------------------------------------------------------
    // METHODS
	//---------------------------------------------------------------------------------------------

    public String getFileNameDest() { return m_szFileNameDest; }
    public String getUrlSrc() { return m_szUrlSrc; }
    public String getZipInfoFileName() { return m_szZipInfoFileName; }
    public long getStartOffset() { return m_lStartOffset; }
    public void setStartOffset(long i_lStartOffset) { m_lStartOffset = i_lStartOffset; }
    public long getTimestamp() { return m_lTimestamp; }
    public void setTimestamp(long i_lTimestamp) { m_lTimestamp = i_lTimestamp; }
    public long getByteSize() { return m_lByteSize; }
    public void setByteSize(long i_lByteSize){ m_lByteSize = i_lByteSize; }
}
