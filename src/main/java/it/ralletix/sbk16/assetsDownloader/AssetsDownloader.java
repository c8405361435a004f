/*
 * Downloads one or more asset archive packs over HTTP into an installation directory and extracts
 * them there. It reports phase, percentage and result through fields that a DownloadTask reads
 * with GetCurrentPhase, GetProgress and GetResult. DownloadAndUnzipAssets drives the work:
 * downloadFromUrl fetches each pack's size and timestamp, writes per-pack info files, fetches or
 * resumes each pack and registers each finished file in the install package; unzip then extracts
 * every registered archive. SetOwner must be called first, because both copy loops poll the owner
 * task for cancellation. Failures inside downloadFromUrl and unzip reset progress and phase and
 * record an error result instead of throwing.
 */
package it.ralletix.sbk16.assetsDownloader;

import android.content.OperationApplicationException;
import android.util.Log;

import it.ralletix.sbk16.Launcher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetsDownloader {
    /**
     * Outcome of the last run. DT_NONE is set when DownloadAndUnzipAssets starts, DT_OK only after
     * a full success, DT_NETWORK_ERROR for any failure caught in downloadFromUrl's outer handlers,
     * and DT_STORAGE_ERROR for failed writes, archives that cannot be opened, cancelled extraction
     * and other extraction failures.
     */
    public enum EDT_Result
    {
        DT_NONE,
        DT_OK,
        DT_NETWORK_ERROR,
        DT_STORAGE_ERROR
    }
    
    /**
     * DT_DOWNLOAD is set when downloadFromUrl starts and DT_UNZIP when unzip starts. Each success
     * or failure path then sets DT_NONE, so a poller sees DT_NONE both before a run and after it
     * ends.
     */
    public enum EDT_Phase
    {
        DT_DOWNLOAD,
        DT_UNZIP,
        DT_NONE
    }
    
    /**
     * Copy buffer for both loops. Data is flushed once more than 20480 bytes are buffered, and
     * each read asks only for the free space left, BUFFER_SIZE minus the buffered count, so the
     * buffer never overflows.
     */
    protected static final int BUFFER_SIZE = 32 * 1024;

    /**
     * Prepended to the archive name in OverwriteDataFiles. It is empty here, so that name is used
     * as it stands.
     */
    private static String BASE_ASSETS_PREFIX = "";
    /**
     * Static, so it is shared by all instances. enablePreviousAssetsDeletion sets it, and the
     * three-argument constructor consumes it once.
     */
    private static boolean s_bDeletePreviousAssets = false;

    private String  m_szInstallationPath = null;
    private AssetsInstallPackage m_poAssetsInstallPackage = null;
    /**
     * Bytes expected for the pack being fetched, including any resume offset. The shown code only
     * checks it for zero.
     */
    private long    m_iArchiveSize = 0;
    /**
     * Percentage from 0 to 100 whose meaning depends on the phase: bytes fetched over all packs
     * while downloading, and compressed bytes consumed while extracting.
     */
    private int     m_iProgress = 0;
    private EDT_Phase   m_ePhase = EDT_Phase.DT_NONE;
    private EDT_Result  m_eResult = EDT_Result.DT_NONE;
    /**
     * Polled before every read in downloadFromUrl and before every zip entry in unzip. It must be
     * set with SetOwner before either runs. It is separate from the task passed in to receive
     * status updates.
     */
    private DownloadTask m_poOwnerTask = null;
    /**
     * Null when the one-argument constructor is used. It is also set to null after a successful
     * multi-pack install, or after the cleanup that follows a failed extraction.
     */
    private AssetsDownloadPackage m_poAssetsDownloadPackage = null;
	private Launcher.EDT_AssetsGraphicType m_eAssetsGraphicType;
    
    /**
     * Leaves the download package null and does not consume the pending-deletion flag, so this
     * instance fits extraction-only work such as OverwriteDataFiles.
     */
    public AssetsDownloader (String i_szBaseInstallationPath) {
        m_szInstallationPath = new String (i_szBaseInstallationPath);
        m_poAssetsInstallPackage = new AssetsInstallPackage();
    }

    /**
     * The path string is copied. If enablePreviousAssetsDeletion ran before, this constructor
     * wipes the directory and the pack files first. It then clears the flag, so only the first
     * instance built afterwards does the wipe.
     */
    public AssetsDownloader (String i_szBaseInstallationPath, AssetsDownloadPackage i_poAssetsDownloadPackage, Launcher.EDT_AssetsGraphicType i_eAssetsGraphicType) {
        m_szInstallationPath = new String (i_szBaseInstallationPath);
        m_poAssetsDownloadPackage = i_poAssetsDownloadPackage;
        m_poAssetsInstallPackage = new AssetsInstallPackage();
        m_eAssetsGraphicType = i_eAssetsGraphicType;
        
        if (true == s_bDeletePreviousAssets)
        {
            deleteAssetsAndZipFiles ();
            s_bDeletePreviousAssets = false;
        }
    }
    
    /**
     * Polled by the status receiver after updateDownloadStatus calls. The value is only meaningful
     * together with GetCurrentPhase.
     */
    public int GetProgress () {
        return m_iProgress;
    }

    public EDT_Phase GetCurrentPhase () {
        return m_ePhase;
    }
    
    public EDT_Result GetResult () {
        return m_eResult;
    }

    /**
     * Takes effect only when the next instance is built with a download package, because the wipe
     * needs the package's file names.
     */
    static protected void enablePreviousAssetsDeletion () {
        s_bDeletePreviousAssets = true;
    }
    
    public void SetOwner (DownloadTask i_poOwnerTask) {
        m_poOwnerTask = i_poOwnerTask;
    }
               
    /**
     * Runs the whole install for the package given to the constructor. The result is reset first,
     * so DT_OK can only come from this run. A single pack is downloaded but not extracted here.
     * Several packs are extracted, and then their archives and info files are removed. When the
     * download or the extraction fails, the method returns without touching the result that the
     * failing step recorded.
     */
    public void DownloadAndUnzipAssets (DownloadTask i_poDownloadTask) {
        m_eResult = EDT_Result.DT_NONE;
        if (true == downloadFromUrl (m_poAssetsDownloadPackage, i_poDownloadTask)) {
            // Only packages with more than one pack go through extraction here. For example, a
            // package of 3 packs is unzipped, while a package of 1 pack is left on disk as
            // downloaded and marked OK straight away.
            boolean bNeedUnzip = m_poAssetsDownloadPackage.getSize() > 1;
            if (true == bNeedUnzip) {
                if (true == unzip (m_poAssetsInstallPackage, i_poDownloadTask, true)) {
                    // delete the 'asset.zip' (all zip file)
                    for (int iIndex=0; iIndex < m_poAssetsDownloadPackage.getSize(); ++iIndex) {
                        DownloadAssetsInfo poDownloadAssetInfo = m_poAssetsDownloadPackage.getDownloadAssetInfo (iIndex);
                        String szDestinationFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getFileNameDest();
                        String  szZipInfoFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getZipInfoFileName();
                        // The extracted contents stay in place. Removing the info files means the
                        // next isUpToDate check cannot open them and so reports that a fresh
                        // download is needed.
                        deleteFile (szDestinationFileWithPath);
                        deleteFile (szZipInfoFileWithPath);
                    }
                    
                    // Once this runs, GetResult reports DT_OK. The instance then no longer holds a
                    // download package, so a second DownloadAndUnzipAssets call on it cannot reuse
                    // the package.
                    m_poAssetsDownloadPackage.clearAll (); 
                    m_poAssetsDownloadPackage = null;
                    m_eResult = EDT_Result.DT_OK;
                    m_ePhase = EDT_Phase.DT_NONE;
                    Launcher.setGameCanExit (false);
                }
            }
            else
            {
                m_eResult = EDT_Result.DT_OK;
                m_ePhase = EDT_Phase.DT_NONE;
                Launcher.setGameCanExit (false);
            }
        }
    }
    
    /**
     * Registers one internal archive, named by the prefix plus "DataFiles.mp3", and extracts it
     * without writing the downloaded.txt record. The result is set to OK only on success; on
     * failure unzip has already set a storage error.
     */
    public void OverwriteDataFiles (DownloadTask i_poDownloadTask) {
        
        m_poAssetsInstallPackage.addAssetInfo(m_szInstallationPath, BASE_ASSETS_PREFIX + "DataFiles.mp3", Launcher.EDT_AssetsType.DT_INTERNAL_ASSETS);
        if (true == unzip (m_poAssetsInstallPackage, i_poDownloadTask, false)) {
            m_eResult = EDT_Result.DT_OK;
            m_ePhase = EDT_Phase.DT_NONE;
        }
    }
    
    // returns true when a fresh download is needed (stored timestamps missing or different)
    private boolean isUpToDate (AssetsDownloadPackage i_poAssetsDownloadPackage) {
        // Starts as true, so outside the distribution path a fresh download is always reported as
        // needed.
        boolean bRetValue = true;       
        
        // Each pack's info file starts with the timestamp written by downloadFromUrl. A missing or
        // unreadable file, or a timestamp that differs from the one just fetched, stops the scan
        // with true. Only when every pack matches does the method return false. An empty package
        // on this path therefore returns false.
        if (Launcher.USE_PHP_ON_DISTRIBUTION && Launcher.nativeCppTargetIsDistribution()) {
//          check first if we already have a download in place
            for (int iIndex=0; iIndex< i_poAssetsDownloadPackage.getSize(); ++iIndex) {
                DownloadAssetsInfo poDownloadAssetsInfo = i_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
                try {
                    FileInputStream    poFileInputStream;         
                    poFileInputStream = new FileInputStream (m_szInstallationPath + "/" + poDownloadAssetsInfo.getZipInfoFileName());
                    if (null != poFileInputStream) {    
                        DataInputStream poDataStream;                   
                        poDataStream = new DataInputStream (poFileInputStream);
                        long iOldTimeStamp = poDataStream.readLong();
                        poDataStream.close();
                        if (iOldTimeStamp != poDownloadAssetsInfo.getTimestamp()) {
                            return true;
                        }
                    }
                } catch (IOException e) {
                    return true;
                }
            }
            bRetValue = false;
        }
        return bRetValue;
    }
    
    /**
     * Works in three stages: collect each pack's byte size and start offset, refresh the info
     * files when isUpToDate reports a change, then fetch every pack and register it for
     * extraction. Returns true only when every stage completes. Any failure resets progress, phase
     * and the package total, and returns false.
     */
    private boolean downloadFromUrl(AssetsDownloadPackage i_poAssetsDownloadPackage, DownloadTask i_poStatusReceiver) {

        m_ePhase = EDT_Phase.DT_DOWNLOAD;
        try {
            long    lTotalBytes = 0; 
            if (Launcher.USE_PHP_ON_DISTRIBUTION && Launcher.nativeCppTargetIsDistribution()) {
                // get the sizes and timestamps
                URL        poUrl = null;
                HttpURLConnection oUrlConnection = null;
                // On the distribution path a single request returns the sizes and timestamps for
                // all packs, one line each, in pack order.
                String szRemoteTimeStampListUrl = Launcher.composeProductionUrl (Launcher.nativeGetGameName(), "downloadSizeList");
                for (int iIndex = 0; iIndex < i_poAssetsDownloadPackage.getSize(); ++iIndex) {
                    DownloadAssetsInfo poDownloadAssetInfo = i_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
                    String szTimeStampPack = poDownloadAssetInfo.getFileNameDest();
                    // Each pack's destination name is added as a numbered, URL-encoded parameter.
                    // For example, packs a.zip and b.zip add pack0=a.zip and pack1=b.zip.
                    szRemoteTimeStampListUrl += "&pack" + iIndex + "=" + URLEncoder.encode (szTimeStampPack);
                }

                poUrl = new URL(szRemoteTimeStampListUrl);
                oUrlConnection = (HttpURLConnection) poUrl.openConnection();
                oUrlConnection.setConnectTimeout (Launcher.SERVER_TIMESTAMP_CONNECTION_TIMEOUT);
                oUrlConnection.setReadTimeout (Launcher.SERVER_TIMESTAMP_READ_TIMEOUT);             
                DataInputStream dataStream = new DataInputStream (oUrlConnection.getInputStream());
                
                for (int iIndex=0; iIndex<i_poAssetsDownloadPackage.getSize(); ++iIndex) {

                    DownloadAssetsInfo poDownloadAssetInfo = i_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
                    // A pack's start offset is the sum of the sizes before it. For example, sizes
                    // 1000, 2000 and 500 give offsets 0, 1000 and 3000, and a total of 3500. The
                    // progress calculation below uses this offset.
                    poDownloadAssetInfo.setStartOffset (lTotalBytes);
                    // The response must hold two lines per pack: first the size, then the
                    // timestamp. A missing line makes readLine return null, and Long.parseLong
                    // then throws NumberFormatException, which the handler below records as a
                    // network error.
                    long lByteSize = Long.parseLong(dataStream.readLine());
                    poDownloadAssetInfo.setByteSize (lByteSize);
                    lTotalBytes += lByteSize;
                    
                    long lTimeStamp = Long.parseLong(dataStream.readLine());                
                    poDownloadAssetInfo.setTimestamp (lTimeStamp);
                }
                dataStream.close ();
            }
            else
            {
                Launcher.updateRemoteTimeStamp();
//              calculate the size of the file to download
                URL        poUrl = null;
                HttpURLConnection oUrlConnection = null;
                for (int iIndex=0; iIndex<i_poAssetsDownloadPackage.getSize(); ++iIndex) {
    
                    DownloadAssetsInfo poDownloadAssetInfo = i_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex);
                    poDownloadAssetInfo.setStartOffset (lTotalBytes);
                    poUrl = new URL(poDownloadAssetInfo.getUrlSrc());
                    oUrlConnection = (HttpURLConnection) poUrl.openConnection();
                    oUrlConnection.setConnectTimeout (Launcher.SERVER_CONNECTION_TIMEOUT);
                    oUrlConnection.setReadTimeout (Launcher.SERVER_READ_TIMEOUT);               
                    // Opening the input stream makes the request, so the content length is
                    // available. getContentLength returns -1 when the server sends no length, and
                    // that value is added to the total as it is.
                    oUrlConnection.getInputStream();
                    long lByteSize = oUrlConnection.getContentLength();
                    oUrlConnection.disconnect();
                    poDownloadAssetInfo.setByteSize (lByteSize);
                    lTotalBytes += lByteSize;
                }
            }
            
            // This total is the denominator for the download percentage computed in the read loop.
            i_poAssetsDownloadPackage.setTotalBytes (lTotalBytes);
            String szFileName = "data.zip";
            // When a download is needed, each pack's old archive is deleted and its info file is
            // rewritten with the new timestamp and byte size. The resume check below then finds an
            // empty file and starts the pack from zero.
            if (true == isUpToDate(i_poAssetsDownloadPackage)) {
                
                for (int iIndex=0; iIndex < m_poAssetsDownloadPackage.getSize(); ++iIndex) {
                    DownloadAssetsInfo poDownloadAssetInfo = m_poAssetsDownloadPackage.getDownloadAssetInfo (iIndex);
                    // With one pack the local file keeps the name data.zip. With several packs
                    // each file takes its pack's destination name. The same rule is applied again
                    // in the fetch loop below.
                    if (i_poAssetsDownloadPackage.getSize() > 1) {
                        szFileName = poDownloadAssetInfo.getFileNameDest();
                    }
                    Log.v ("it.ralletix.sbk16", "szFileName = " + szFileName + "\tIntallationPath = " + m_szInstallationPath);                            
                    Log.v ("it.ralletix.sbk16", "oldFileName = " + poDownloadAssetInfo.getFileNameDest());
                    deleteFile (m_szInstallationPath + "/" + szFileName);
                    FileOutputStream    poInfoFile = null;
                    DataOutputStream    poDataStream = null;
                    poInfoFile = new FileOutputStream (m_szInstallationPath + "/" + poDownloadAssetInfo.getZipInfoFileName());
                    
                    poDataStream = new DataOutputStream (poInfoFile);
                    poDataStream.writeLong (poDownloadAssetInfo.getTimestamp());
                    poDataStream.writeLong (poDownloadAssetInfo.getByteSize());
                    poDataStream.close ();
                }
            }
            
            for (int iIndex=0; iIndex < i_poAssetsDownloadPackage.getSize(); ++iIndex) {
                DownloadAssetsInfo poDownloadAssetsInfo = i_poAssetsDownloadPackage.getDownloadAssetInfo (iIndex);
                long iDownloadStartFrom = 0;
//              Start of Get chunk
                if (i_poAssetsDownloadPackage.getSize() > 1) {
                    szFileName = poDownloadAssetsInfo.getFileNameDest();
                }
                String szDestinationFileWithPath = m_szInstallationPath + "/" + szFileName;
                File poFile = new File (szDestinationFileWithPath);
                // Resuming happens only on the distribution path. Elsewhere every pack is fetched
                // from byte zero.
                if (Launcher.USE_PHP_ON_DISTRIBUTION && Launcher.nativeCppTargetIsDistribution()) {
                    if (null != poFile) {
                        try
                        {
                            // resume from the size already on disk, skip the pack when it is complete
                            iDownloadStartFrom = poFile.length ();
                            if (0 != iDownloadStartFrom) {
                                
                                FileInputStream    poFileInputStream;         
                                poFileInputStream = new FileInputStream (m_szInstallationPath + "/" + poDownloadAssetsInfo.getZipInfoFileName());
                                if (null != poFileInputStream) {    
                                    DataInputStream poDataStream;                   
                                    poDataStream = new DataInputStream (poFileInputStream);
                                    poDataStream.readLong();
                                    // The second value in the info file is the expected pack size.
                                    // If the bytes on disk equal it, the pack is complete: it is
                                    // registered for extraction and skipped. Any other length is
                                    // kept as the offset to resume from. A missing info file
                                    // raises IOException, and the pack then restarts at zero.
                                    long lOldFileSize = poDataStream.readLong();
                                    poDataStream.close();
                                    if (iDownloadStartFrom == lOldFileSize) {
                                        m_poAssetsInstallPackage.addAssetInfo(m_szInstallationPath, szDestinationFileWithPath, Launcher.EDT_AssetsType.DT_DOWNLOADED_ASSETS);
                                        continue;
                                    }
                                } else {
                                    iDownloadStartFrom = 0;
                                }
                            }
                        }  catch (IOException e) {
                            iDownloadStartFrom = 0;
                        }
                    }
                }
                              
                URL        poUrl = null;
                FileOutputStream poFileOutputStream = null;
                // A fresh fetch deletes the old file and opens a new one. A resume adds the offset
                // to the source URL and opens the file in append mode. For example, 400,000 bytes
                // already on disk adds "&from=400000".
                if (0 == iDownloadStartFrom) {
                    deleteFile (szDestinationFileWithPath);
                    poUrl = new URL(poDownloadAssetsInfo.getUrlSrc());
                    poFileOutputStream = new FileOutputStream(poFile);
                } else {
                    poUrl = new URL(poDownloadAssetsInfo.getUrlSrc() + "&from=" + iDownloadStartFrom);
                    poFileOutputStream = new FileOutputStream(poFile, true);
                }
                
                HttpURLConnection oUrlConnection = (HttpURLConnection) poUrl.openConnection();
                oUrlConnection.setConnectTimeout (Launcher.SERVER_CONNECTION_TIMEOUT);
                oUrlConnection.setReadTimeout (Launcher.SERVER_READ_TIMEOUT);
                InputStream      poBufferedInputStream;
                poBufferedInputStream = oUrlConnection.getInputStream();           
                
                // The reported length covers only the remaining bytes, so the offset is added
                // back. For example, 600,000 remaining after a 400,000 offset gives 1,000,000. A
                // total of zero aborts with OperationApplicationException, which is recorded as a
                // network error.
                m_iArchiveSize = oUrlConnection.getContentLength() + iDownloadStartFrom;
                
                if (0 == m_iArchiveSize) {
                    throw new OperationApplicationException ("Unable to get file size");
                }
                
                int iCurrent = 0;
                byte[]  poByteArrayBuffer = new byte [BUFFER_SIZE];
                int iBufferData = 0;
                long        iDataTransfered = 0;
                int iPreviousValue;
                
                // Cancellation is checked before each read and surfaces as a network error. Reads
                // fill the buffer at the current fill point. Once read returns -1 at the end of
                // the stream, the else branch writes any remaining bytes and the loop ends.
                while (iCurrent != -1) {
                    if (this.m_poOwnerTask.isCancelled()) {
                        throw new OperationApplicationException ("Operation canceled");
                    }
                    iCurrent = poBufferedInputStream.read (poByteArrayBuffer, iBufferData, BUFFER_SIZE - iBufferData);
                    if (iCurrent > 0) {
                        iBufferData += iCurrent;
                        // Flushing above 20480 bytes keeps at least 12288 bytes free for the next
                        // read. For example, with 20,000 bytes buffered, the next read may take up
                        // to 12,768 more.
                        if (iBufferData > 20480) {
                            try {
                                poFileOutputStream.write (poByteArrayBuffer, 0, iBufferData);
                                iDataTransfered += iBufferData;
                                iBufferData = 0;
                                iPreviousValue = m_iProgress;
                                // Progress is measured over all packs. The pack's start offset,
                                // plus bytes written this session, plus the resume offset, is
                                // taken as a percentage of the total. For example, with a total of
                                // 5,000,000, an offset of 1,000,000 plus 500,000 written gives 30.
                                m_iProgress = (int) ((poDownloadAssetsInfo.getStartOffset() + iDataTransfered + iDownloadStartFrom) * 100l / i_poAssetsDownloadPackage.getTotalBytes()); 
                                if (iPreviousValue != m_iProgress) {
                                    // The receiver is notified only when the integer percentage
                                    // changes, so small writes do not flood it with updates.
                                    i_poStatusReceiver.updateDownloadStatus();
                                }
                            } catch (IOException e) {
                                m_iProgress = 0;
                                m_eResult = EDT_Result.DT_STORAGE_ERROR;
                                m_ePhase = EDT_Phase.DT_NONE;
                                i_poAssetsDownloadPackage.setTotalBytes (0);
                                return false;
                            }
                        }
                    } else  if (iBufferData > 0 ) {
                        try {
                            poFileOutputStream.write (poByteArrayBuffer, 0, iBufferData);
                            iDataTransfered += iBufferData;
                            iPreviousValue = m_iProgress;
                            m_iProgress = (int) ((poDownloadAssetsInfo.getStartOffset() + iDataTransfered + iDownloadStartFrom) * 100l / i_poAssetsDownloadPackage.getTotalBytes()); 
                            if (iPreviousValue != m_iProgress) {
                                i_poStatusReceiver.updateDownloadStatus();
                            }
                        } catch (IOException e) {
                            m_iProgress = 0;
                            m_eResult = EDT_Result.DT_STORAGE_ERROR;
                            m_ePhase = EDT_Phase.DT_NONE;
                            i_poAssetsDownloadPackage.setTotalBytes (0);
                            return false;
                        }                                     
                    }
                }
                // The output is closed only after the whole pack has arrived. Registering the file
                // here is what makes unzip extract it later.
                poFileOutputStream.close ();
                m_poAssetsInstallPackage.addAssetInfo(m_szInstallationPath, szDestinationFileWithPath, Launcher.EDT_AssetsType.DT_DOWNLOADED_ASSETS);
//              End of Get chunk
            }
            // write a file with some specific detail over the downloaded date
            if (1 == i_poAssetsDownloadPackage.getSize()) {
                Calendar poCalendar = new GregorianCalendar();
                int iWeekOfYear = poCalendar.get(Calendar.WEEK_OF_YEAR);
                int iYear = poCalendar.get(Calendar.YEAR);
                int iVersionCode = Launcher.getInstance().getPackageManager().getPackageInfo(Launcher.getInstance().getPackageName(), 0).versionCode;
                int iDayOfWeek = poCalendar.get(Calendar.DAY_OF_WEEK);
                FileOutputStream poFileOutputStream = new FileOutputStream (m_szInstallationPath + "/downloaded.txt");
                DataOutputStream poDataStream = new DataOutputStream (poFileOutputStream);
                poDataStream.writeInt(iWeekOfYear);
                poDataStream.writeInt(iYear);
                poDataStream.writeInt(iVersionCode);
                poDataStream.writeInt(iDayOfWeek);
                poDataStream.writeUTF(Launcher.getDeviceId_2());
                poDataStream.close();
            }
            
        } catch (IOException | OperationApplicationException | NumberFormatException e) {
            m_iProgress = 0;
            m_eResult = EDT_Result.DT_NETWORK_ERROR;
            m_ePhase = EDT_Phase.DT_NONE;
            i_poAssetsDownloadPackage.setTotalBytes (0);
            return false;
        }
        catch (Exception  e) {
            m_iProgress = 0;
            m_eResult = EDT_Result.DT_NETWORK_ERROR;
            m_ePhase = EDT_Phase.DT_NONE;
            i_poAssetsDownloadPackage.setTotalBytes (0);
            return false;         
        }
        return true;
    }
    
    /**
     * Extracts each registered archive into that asset's installation path, in registration order.
     * Progress is measured by the compressed bytes consumed against the install package total.
     * When i_bWriteTimeStamp is true, downloaded.txt is written after all archives are done. A
     * cancellation leaves extracted files in place. Any other exception triggers a full cleanup.
     */
    private boolean unzip (AssetsInstallPackage i_poAssetsInstallPackage, DownloadTask i_poStatusReceiver, boolean i_bWriteTimeStamp) {
        m_ePhase = EDT_Phase.DT_UNZIP;
        m_iProgress = 0;
        // Sent at once so the receiver sees the switch to the extraction phase at 0 percent before
        // the first entry is read.
        i_poStatusReceiver.updateDownloadStatus();
        try {
            long    lRemainingBytes = i_poAssetsInstallPackage.getTotalBytes();
            for (int iIndex=0; iIndex < i_poAssetsInstallPackage.getSize(); ++iIndex) {
                AssetsInfo  poAssetsInfo = i_poAssetsInstallPackage.getAssetInfo (iIndex);
                ZipInputStream  poZipInputStream = poAssetsInfo.open(); 
                // An archive that cannot be opened is reported as a storage error without
                // throwing, so the cleanup in the generic handler is skipped.
                if (null == poZipInputStream) {
                    m_iProgress = 0;
                    m_ePhase = EDT_Phase.DT_NONE;
                    m_eResult = EDT_Result.DT_STORAGE_ERROR;
                    return false;
                }
                ZipEntry        poZipEntry = null;

                while ((poZipEntry = poZipInputStream.getNextEntry()) != null) {
                    // Checked once per entry, so a large entry is copied to the end before a
                    // cancellation takes effect.
                    if (this.m_poOwnerTask.isCancelled()) {
                        throw new OperationApplicationException ("Unzip Canceled");
                    }
                    
                    if (poZipEntry.isDirectory()) {
                        _dirChecker (poAssetsInfo.getInstallationPath(), poZipEntry.getName());                
                    } else {
                        byte[]  poByteArrayBuffer = new byte [BUFFER_SIZE];
                        String              szName = poZipEntry.getName();
                        // compose the destination name
                        File                poDestFile = _resolveEntry (poAssetsInfo.getInstallationPath(), szName);
                        // An entry whose path would resolve outside the installation path yields
                        // null. It is then skipped without writing anything.
                        if (null == poDestFile) {
                            poZipInputStream.closeEntry();
                            continue;
                        }
                        FileOutputStream    poFileOutputStream = new FileOutputStream (poDestFile);
                        int iCurrent = 0;
                        int iBufferData = 0;
                        // Same buffering as the download loop: flush above 20480 bytes, then write
                        // the remainder once read returns -1.
                        while (iCurrent != -1) {
                            iCurrent = poZipInputStream.read (poByteArrayBuffer, iBufferData, BUFFER_SIZE - iBufferData);
                            if (iCurrent > 0) {
                                iBufferData += iCurrent;
                                if (iBufferData > 20480) {
                                    poFileOutputStream.write (poByteArrayBuffer, 0, iBufferData);
                                    iBufferData = 0;
                                }
                            } else  if (iBufferData > 0 ) {
                                poFileOutputStream.write (poByteArrayBuffer, 0, iBufferData);
                            }
                        }
                        
                        int iPreviousValue = m_iProgress;
                        // The entry has been read to its end by this point, and its compressed
                        // size is taken off the bytes still to process.
                        lRemainingBytes -= poZipEntry.getCompressedSize();
                        // Progress counts up as compressed entry sizes are subtracted from the
                        // package total. For example, a total of 1,000,000 with 250,000 remaining
                        // gives 100 - 250,000 * 100 / 1,000,000 = 75.
                        m_iProgress = (int) (100l - (lRemainingBytes * 100l / i_poAssetsInstallPackage.getTotalBytes()));
                        if (iPreviousValue != m_iProgress) {
                            i_poStatusReceiver.updateDownloadStatus();
                        }
                        
                        poZipInputStream.closeEntry();
                        poFileOutputStream.close(); 
                    }
                }
                poAssetsInfo.close (poZipInputStream);
            }
            if (true == i_bWriteTimeStamp) {
                long lMaxDownloadedTimestamp = 0;
                for (int iIndex=0; iIndex<m_poAssetsDownloadPackage.getSize(); ++iIndex) {
                    long lTimestamp = m_poAssetsDownloadPackage.getDownloadAssetInfo(iIndex).getTimestamp();
                    if (lMaxDownloadedTimestamp < lTimestamp)
                    {
                        lMaxDownloadedTimestamp = lTimestamp;
                    }
                }
                // write a file with some specific detail over the downloaded date
                Calendar poCalendar = new GregorianCalendar();
                int iWeekOfYear = poCalendar.get(Calendar.WEEK_OF_YEAR);
                int iYear = poCalendar.get(Calendar.YEAR);
                int iVersionCode = Launcher.getInstance().getPackageManager().getPackageInfo(Launcher.getInstance().getPackageName(), 0).versionCode;
                int iDayOfWeek = poCalendar.get(Calendar.DAY_OF_WEEK);
                // The record goes into the first registered asset's installation path, so at least
                // one asset must be registered. Its layout matches the one written by
                // downloadFromUrl for single packs.
                FileOutputStream poFileOutputStream = new FileOutputStream (i_poAssetsInstallPackage.getAssetInfo(0).getInstallationPath() + "/downloaded.txt");
                DataOutputStream poDataStream = new DataOutputStream (poFileOutputStream);
                poDataStream.writeInt(iWeekOfYear);
                poDataStream.writeInt(iYear);
                poDataStream.writeInt(iVersionCode);
                poDataStream.writeInt(iDayOfWeek);
                poDataStream.writeUTF(Launcher.getDeviceId_2());
                poDataStream.close();
            }
        } catch (OperationApplicationException e) {
            m_iProgress = 0;
            m_ePhase = EDT_Phase.DT_NONE;
            m_eResult = EDT_Result.DT_STORAGE_ERROR;
            return false;
        } catch (Exception e) {
            deleteAssets ();
            if (null != m_poAssetsDownloadPackage) {
                for (int iIndex=0; iIndex < m_poAssetsDownloadPackage.getSize(); ++iIndex) {
                    DownloadAssetsInfo poDownloadAssetInfo = m_poAssetsDownloadPackage.getDownloadAssetInfo (iIndex);
                    String szDestinationFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getFileNameDest();
                    deleteFile (szDestinationFileWithPath);
                    deleteFile (m_szInstallationPath + "/" + poDownloadAssetInfo.getZipInfoFileName());
                }
                m_poAssetsDownloadPackage.clearAll ();
                m_poAssetsDownloadPackage = null;
            }
            m_iProgress = 0;
            m_ePhase = EDT_Phase.DT_NONE;
            m_eResult = EDT_Result.DT_STORAGE_ERROR;
            return false;
        }
        return true;
    }
    
    /**
    *
    * @param dir the path to create
    */
    private void _dirChecker(String i_szInstallationPath, String dir) {
        File f;
        try {
            f = _resolveEntry(i_szInstallationPath, dir);
        } catch (IOException e) {
            return;
        }
        if (null == f) {
            return;
        }
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Both paths are made canonical, so ".." segments and links are resolved before the
     * comparison. The base gets a trailing separator so that a sibling such as /data/app2 does not
     * pass as inside /data/app. For example, base /data/x with entry "../y/z" resolves to
     * /data/y/z, which is not under "/data/x/", so null is returned.
     */
    private File _resolveEntry(String i_szInstallationPath, String i_szEntryName) throws IOException {
        File poBase = new File(i_szInstallationPath).getCanonicalFile();
        File poTarget = new File(i_szInstallationPath + "/" + i_szEntryName).getCanonicalFile();
        String szBase = poBase.getPath();
        if (!szBase.endsWith(File.separator)) {
            szBase += File.separator;
        }
        if (poTarget.equals(poBase) || poTarget.getPath().startsWith(szBase)) {
            return poTarget;
        }
        return null;
    }
    
    /**
     * Static, so other classes can call it. A missing file is silently ignored, and the result of
     * the delete is not checked.
     */
    static public void deleteFile (String i_szZipFileName) {
        File poFile = new File (i_szZipFileName);
        if (poFile.exists()) {
            poFile.delete();
        }
    }
    
    /**
     * Recursively deletes every child of the installation directory except pack archives and info
     * files. A child is kept when either pack path ends with its name. For example, a child
     * "a.zip" is kept when a pack's destination path ends in "/a.zip". With no download package,
     * every child is deleted.
     */
    private void deleteAssets () {
        File poFile = new File (m_szInstallationPath);
        if (poFile.exists()) {
            String  [] aszChildren = poFile.list();
            for (int i = 0; i < aszChildren.length; i++) {
                boolean bDoNotDelete = false;
                if (null != m_poAssetsDownloadPackage) {
                    for (int iIndex=0; iIndex < m_poAssetsDownloadPackage.getSize(); ++iIndex) {
                        DownloadAssetsInfo poDownloadAssetInfo = m_poAssetsDownloadPackage.getDownloadAssetInfo (iIndex);
                        String szDestinationFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getFileNameDest();
                        String  szZipInfoFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getZipInfoFileName();
                        bDoNotDelete |= szDestinationFileWithPath.endsWith (aszChildren[i]);
                        bDoNotDelete |= szZipInfoFileWithPath.endsWith (aszChildren[i]);
                    }
                }
                if (false == bDoNotDelete) {
                    File poChildFile = new File (poFile, aszChildren [i]);
                    deleteRecursive (poChildFile);
                }
            }
        }
    }
    
    /**
     * Children are deleted before their parent, because a directory must be empty before it can be
     * removed.
     */
    private void deleteRecursive(File i_poDir) {
        if (i_poDir.isDirectory()) {
            String  [] aszChildren = i_poDir.list();
            for (int i = 0; i < aszChildren.length; i++) {
                File poChildFile = new File (i_poDir, aszChildren [i]);
                deleteRecursive (poChildFile);
            }
        }
        i_poDir.delete();
    }
    
    /**
     * Needs a non-null download package, which only the three-argument constructor guarantees.
     * deleteAssets keeps the pack archives and info files, so they are removed one by one
     * afterwards.
     */
    private void deleteAssetsAndZipFiles () {

        deleteAssets ();
        for (int iIndex=0; iIndex < m_poAssetsDownloadPackage.getSize(); ++iIndex) {
            DownloadAssetsInfo poDownloadAssetInfo = m_poAssetsDownloadPackage.getDownloadAssetInfo (iIndex);
            String szDestinationFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getFileNameDest();
            String  szZipInfoFileWithPath = m_szInstallationPath + "/" + poDownloadAssetInfo.getZipInfoFileName();
            deleteFile (szDestinationFileWithPath);
            deleteFile (szZipInfoFileWithPath);             
        }
    }
}
