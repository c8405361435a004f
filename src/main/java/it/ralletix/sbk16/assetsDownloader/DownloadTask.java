/*
 * Base for background download jobs built on AsyncTask. The default background step does no work
 * and returns 1, and every subclass must implement updateDownloadStatus.
 */
package it.ralletix.sbk16.assetsDownloader;

import android.os.AsyncTask;

//-----------------------------------------------------------------------------------------------
// DOWNLOAD TASK CLASS
//-----------------------------------------------------------------------------------------------

public abstract class DownloadTask extends AsyncTask<Void, Void, Integer>
{
    @Override
    protected Integer doInBackground(Void... params)
    {
        // AsyncTask passes this value to onPostExecute on the UI thread.
        return 1;
    }
    
    //------------------------------------------------------------------------------------------------------------

	public abstract void updateDownloadStatus();
}
