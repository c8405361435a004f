/*
 * Plays a packaged video full screen in its own activity and reports the end of playback to native
 * code. loadAndPlay stores the screen size and skip flag in static fields, starts this activity
 * with the asset path as its data and sets startup. onCreate builds the MediaPlayer and the skip
 * button. When the surface is created, a Handler calls play and retries every 500 ms while the
 * surface is not yet valid. Natural completion, playback errors, a failed load and the skip button
 * all go through the static stop. stop calls _stop, which notifies native code only while playing
 * is set, and then finishes the activity.
 */
package it.ralletix.sbk16;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.FileDescriptor;
import java.io.IOException;

public class VideoPlayer extends Activity implements
		SurfaceHolder.Callback {
	
	/**
	 * Set in onCreate and cleared by stop, so a second stop after the activity has finished
	 * returns at once.
	 */
	static protected VideoPlayer 		instance = null;
    static protected AssetManager 		assetManager = null;
	static protected Intent             intent = null;
	/**
	 * The surfaceCreated runnable calls play only while this is true; _stop clears it, which ends
	 * the retry loop.
	 */
	static boolean startup = false;
	static int screenW = 0;
	static int screenH = 0;
	/**
	 * When false, clicks on the skip button are ignored.
	 */
	static boolean skippable;
	
	static void loadAndPlay(Activity game, Uri filepath, int width, int height, boolean isSkippable)
	{
		Log.e("FatCat", "VideoPlayer loadAndPlay");
		
		if (game != null)
		{
			screenW = width;
			screenH = height;
			skippable = isSkippable;
			
			//
			// RUN A SEPARATE ACTIVITY FOR THE INTRO VIDEO (video_player)
			//
			
			intent = new Intent();
			intent.setClass(game, VideoPlayer.class);
			
			// onCreate later uses the whole URI string as an asset name for openFd, so it must
			// name a file inside the app's assets.
			intent.setData(filepath); // %ASSETS%/video/file_name.3gp
			
			// startup is set after the launch request; the play loop started in surfaceCreated
			// checks it.
			game.startActivity(intent);
			
			// Continue "launch" sequence from onCreate.
			
			startup = true;
		}
		else
		{
			Log.e("FatCat", "VideoPlayer invalid game instance");
		}
	}
	
	/**
	 * Receives true when the skip button ended the video, and false on natural completion or any
	 * error.
	 */
	public static native void onCompletionNative(boolean skipped);
	
	static void stop(boolean skipped)
    {
        Log.e("FatCat", "VideoPlayer stop");
		// Clearing instance makes stop act only once per activity; for example, an error arriving
		// after a skip is ignored.
		if (instance != null)
		{
			instance._stop(skipped);
			
			instance.finish();			
			instance = null;
		}
	}
  
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.e("FatCat", "VideoPlayer onCreate");
		
		// Set first so the static stop can reach this activity from any listener.
		instance = this;
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.videoplayer);
		
		// Get the filepath.
		
		assetManager = getAssets();
		
		Intent intent = getIntent();
		
        Uri targetUri = intent.getData();
        
        // filename keeps the full URI string, which play passes unchanged to openFd.
        filename = targetUri.toString();
        
        //-------------------------------------------------------------------
        
        createAndConfigureMediaPlayer();

        //-------------------------------------------------------------------
        // CONFIGURE THE "SKIP BUTTON"
        //-------------------------------------------------------------------
        
        final Button buttonSkipVideo = (Button)findViewById(R.id.skipButton);
        buttonSkipVideo.setOnClickListener(new OnClickListener()
        {
            public void onClick(View arg0)
            {
            	if (skippable == true)
            	{
            		Log.e("FatCat", "VideoPlayer video skip");
            		stop(true);
            	}
            }
        });        
        
        // Starts false so the first play call after the surface appears actually starts playback.
        playing = false;
    }
	
	private void createAndConfigureMediaPlayer()
	{
        getWindow().setFormat(PixelFormat.UNKNOWN);
        
        surfaceView = (SurfaceView)findViewById(R.id.surfaceview);
        
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers were required for video surfaces on older Android versions; newer versions
        // ignore this setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // A new player is created on each call; surfaceCreated releases the previous one before
        // calling this again.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);
    
		// Error log.
		
        mediaPlayer.setOnErrorListener(new OnErrorListener()
    	{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				Log.e("FatCat", "VideoPlayer onError - Error code: "+what+" Extra code: "+extra);
				
				switch (what)
				{
					case MediaPlayer.MEDIA_ERROR_UNKNOWN: 			Log.e("FatCat", "MEDIA_ERROR_UNKNOWN"); 			break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED: 		Log.e("FatCat", "MEDIA_ERROR_SERVER_DIED"); 		break;
				}
				
				// extra is checked separately from what; any extra code not listed is logged as
				// "other error".
				switch (extra)
				{
					case MediaPlayer.MEDIA_ERROR_IO: 									Log.e("FatCat", "MEDIA_ERROR_IO"); 						break;
					case MediaPlayer.MEDIA_ERROR_MALFORMED: 							Log.e("FatCat", "MEDIA_ERROR_MALFORMED"); 				break;						
					case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: 	Log.e("FatCat", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK"); 	break;												
					
					default:
					{
						Log.e("FatCat", "other error");
					}
				}
				
				// Any playback error ends the video as not skipped. Returning true marks the error
				// as handled, so MediaPlayer does not also call the completion listener.
				VideoPlayer.stop(false);
			    return true;
			}
    	});
        
   		// Completion listener.
        
        mediaPlayer.setOnCompletionListener(new OnCompletionListener()
    	{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				Log.e("FatCat", "VideoPlayer onCompletion");
				// A natural end counts as not skipped.
				VideoPlayer.stop(false);
			}
        });        
	}
	
    /**
     * Acts only after play() has started. Clearing startup ends the retry loop, and resetting
     * position makes the next play start from zero. Native code is notified once per playback.
     */
    public void _stop(boolean skipped)
    {
        // The playing guard means native code is notified at most once per playback, however many
        // paths call stop.
        if (playing == true)
        {
    		if (mediaPlayer.isPlaying())
    		{
    			mediaPlayer.stop();
    		}

    		startup = false;
    		
    		playing = false;
    		// The saved position is reset, so the next play starts at zero instead of at the point
    		// onPause stored.
    		position = 0;
    		
    		onCompletionNative(skipped);
    	}
    }
    
    /**
     * Returns false only while the surface is not yet valid, which makes the caller retry. playing
     * is set before the data source and prepare steps run. A video that can't be opened or
     * prepared ends playback as not skipped.
     */
    public boolean play()
    {
    	if (playing == true)
    	{
    		// Returning true while already playing ends the retry loop without restarting the
    		// video.
    		return true;
    	}
    	
    	if (!surfaceHolder.getSurface().isValid())
    	{
    		Log.i("FatCat", "VideoPlayer invalid surface");
    		return false;
    	}

    	// Set before loading, so when setDataSource or prepare fails, stop reaches _stop with
    	// playing still true and native code is notified.
    	playing = true;

    	//-------------------------------------------------------------------
    	// We are in the right context, basically.
    	//-------------------------------------------------------------------
    	
    	if (mediaPlayer.isPlaying())
    	{
    		// The player is reset only if it is still running.
    		mediaPlayer.reset();
    	}

    	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	
    	//-------------------------------------------------------------------    	
    	
        mediaPlayer.setDisplay(surfaceHolder);
        
        try
    	{
            try
            {
                // openFd works only for assets stored uncompressed in the APK; otherwise it throws
                // an IOException, which ends playback through the outer catch.
                AssetFileDescriptor assFD = assetManager.openFd(filename);
                
                if (assFD != null)
                {
                    FileDescriptor fd = assFD.getFileDescriptor();
                    long offset = assFD.getStartOffset();
                    long fileSize = assFD.getLength();
                
                    mediaPlayer.setDataSource(fd,offset, fileSize);
                }
                else
                {
                    Log.e("FatCat"," VideoPlayer file not found in Java:"+filename);
                }
            }
            catch (IOException e)
            {
                Log.e("FatCat", "VideoPlayer error: "+e.getMessage()+" "+e.getCause());
                // Rethrown so the outer handler stops playback.
                throw e;
            }
            
            // prepare blocks until the player is ready. If the descriptor was null, no data source
            // is set and prepare throws IllegalStateException, which is caught below.
            mediaPlayer.prepare();            
    	}
        catch (IOException e)
    	{
            e.printStackTrace();
            VideoPlayer.stop(false);
            // Returns true after stopping so the retry loop does not try again.
            return true;
    	}
        catch (IllegalArgumentException e)
        {
        	e.printStackTrace();
        	VideoPlayer.stop(false);
        	return true;
        }
        catch (IllegalStateException e)
        {
        	e.printStackTrace();
        	VideoPlayer.stop(false);
        	return true;
        }
        
		// Change the sizeof the video.
	  
		float videoWidth = mediaPlayer.getVideoWidth();
		float videoHeight = mediaPlayer.getVideoHeight();
	  
		// Fits the video inside the screen while keeping its aspect ratio. Example: a 1920x1080
		// screen and a 640x480 video give wRatio 3 and hRatio 2.25. Since 3 > 2.25, the height is
		// 1080 and the width is 1080 × 1.333 = 1440, leaving bars at the sides.
		float wRatio = screenW / videoWidth;
		float hRatio = screenH / videoHeight;
	  
		float videoRatio = videoWidth / videoHeight;
	  
		ViewGroup.LayoutParams pLayout = surfaceView.getLayoutParams();
	  
		if (wRatio > hRatio)
		{
			pLayout.width = (int)(screenH * videoRatio);
			pLayout.height = screenH;
		}
		else
		{
			pLayout.width = screenW;
			pLayout.height = (int)(screenW / videoRatio);		    
		}	  
	  	  
		surfaceView.setLayoutParams(pLayout);
	  	  
		// Make it begin!
		
		mediaPlayer.seekTo(position);
		mediaPlayer.start();
		return true;
  }
  
	@Override protected void onDestroy()
	{
		super.onDestroy();
		// Releases the player that was last created for this activity.
		mediaPlayer.release();	
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder surface)
	{		
		// Runs each time the surface is created again, for example after returning from the
		// background, so each new surface gets a fresh player.
		mediaPlayer.release();
		createAndConfigureMediaPlayer();
		
	    final Handler handler = new Handler();
	
		// The runnable reposts itself every 500 ms until play returns true or stop clears startup.
		handler.post(new Runnable()
		{
          @Override
          public void run()
          {
        	if (startup == true)
        	{
        		// Retry until the surface is valid.
        		
        		if (VideoPlayer.this.play() == false)
        		{
        			handler.postDelayed(this, 500);
        		}
        	}
          }
        });
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surface)
	{
        if (playing == true)
        {
        	// The released player is replaced in the next surfaceCreated. Clearing playing lets
        	// play run again there and seek to the position saved in onPause.
        	mediaPlayer.release();
        	playing = false;
        }
	}

    String          filename;
    
	MediaPlayer     mediaPlayer;
	SurfaceView     surfaceView;
	SurfaceHolder   surfaceHolder;
    
	/**
	 * True from the start of play until _stop or surfaceDestroyed clears it.
	 */
	boolean         playing;
	/**
	 * Playback position in milliseconds, saved in onPause and used by seekTo.
	 */
	int             position;
	
    //---------------------------------------------------------------------------------------------
    // DISABLE THE "BACK" KEY.
    //---------------------------------------------------------------------------------------------
    
    @Override
    public void onBackPressed()
    {
    }     
    
	//-----------------------------------------------------------------------------------------------------------------------
    // SUSPEND / RESUME
	//-----------------------------------------------------------------------------------------------------------------------
	  
    @Override
    protected void onPause()
    {
        super.onPause();                                         
        // Saved so the next play resumes from here instead of from the start.
        position = mediaPlayer.getCurrentPosition();
    }

	//-----------------------------------------------------------------------------------------------------------------------
	  
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    }
}
