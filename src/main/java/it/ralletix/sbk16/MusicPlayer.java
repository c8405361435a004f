package it.ralletix.sbk16;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Position, volume and looping are static, so a new player created after release can restore them
 * on its next play.
 */
public class MusicPlayer extends AssetsUser
{
	private MediaPlayer mediaPlayer = null;
	private String m_szFileName = null;
	private static boolean m_bRestoreState = false;
	private static String s_szFileName = null;
	private static int m_iPosition = 0;
	private static float m_fVolume = 1;
	private static boolean m_bLoop = false;


	public MusicPlayer(Activity i_pActivity)
	{
		super(i_pActivity);
		
		this.mediaPlayer = new MediaPlayer();
	}

    public void play(String i_szFileName)
    {
        // Kept statically so resume on a fresh instance can reopen the last file.
        s_szFileName = i_szFileName;
        try
        {
			if (super.openFile(i_szFileName))
			{
				this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						// Resets to idle and reports the error as handled, so no completion
						// callback follows. The file has to be opened again.
						MusicPlayer.this.mediaPlayer.reset();
						m_szFileName = null;
						return true;
					}
				});

				// Must finish before seekTo and start.
				this.mediaPlayer.prepare();

				// Restore position, volume and looping saved by release()
				if (m_bRestoreState == true)
				{
					this.mediaPlayer.seekTo(m_iPosition);
					this.mediaPlayer.setVolume(m_fVolume, m_fVolume);
					this.mediaPlayer.setLooping(m_bLoop);

					// Cleared so the saved state is applied only once.
					m_bRestoreState = false;
				}

				this.mediaPlayer.start();
				m_szFileName = i_szFileName;
			}
		} catch (IOException e)
        {
			Log.e("FatCat", "MusicPlayer error: "+e.getMessage()+" "+e.getCause());
		}
	}
	

	public void stop()
	{
		if (mediaPlayer.isPlaying())
		{
			mediaPlayer.stop();
		}
		mediaPlayer.reset();
		m_szFileName = null;
	}
	

	
	public void pause()
	{
		if (mediaPlayer.isPlaying())
		{
			this.mediaPlayer.pause();
		} 
	}
	
	public void resume()
	{
        if (!mediaPlayer.isPlaying())
        {
			// m_szFileName is set only after a successful play on this instance, and cleared when
			// stop or an error resets the player. Without it, the last file is opened from scratch.
			if (m_szFileName != null)
			{
				this.mediaPlayer.start();
			}
			else if (s_szFileName != null)
			{
				this.play(s_szFileName);
			}
		}
	}
	
	public void setGain(float i_fVolume)
	{
		m_fVolume = i_fVolume;
		
		this.mediaPlayer.setVolume(i_fVolume, i_fVolume);
	}
	
	public void setLoop(boolean i_bLoop)
	{
		m_bLoop = i_bLoop;
		mediaPlayer.setLooping(i_bLoop);
	}
	
	public boolean isPlaying()
	{
		return this.mediaPlayer.isPlaying();
	}
	

	/**
	 * Saves the position before releasing. This instance's player cannot be used afterwards.
	 */
	public void release()
	{
		m_iPosition = this.mediaPlayer.getCurrentPosition();
		m_bRestoreState = true;
		
		this.mediaPlayer.release();
	}
	
    @Override
    protected boolean setSource(FileDescriptor i_pFileDescriptor, long i_lOffset, long i_lLength)
    {
    	boolean bRes = false;

		try {
			mediaPlayer.setDataSource(i_pFileDescriptor,i_lOffset,i_lLength);
			bRes = true;
		} catch (IllegalArgumentException e) 	{

		} catch (IllegalStateException e) 	{

		} catch (IOException e) {

		}

		return bRes;
    }
}
