/*
 * Plays a file or path through Android's MediaPlayer and reports progress to a DeviceListener.
 * play prepares the player, and the prepared callback seeks to the start offset, starts playback
 * and launches a ProgressThread that polls every 150 ms. Once playback stops, whether by stop,
 * completion or error, the thread leaves its loop, releases the player, nulls the field and calls
 * end. The player, position and duration fields are shared between the callback thread and the
 * ProgressThread.
 */
package fox.voice.device;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;

import fox.voice.data.AudioSetting;
import fox.voice.utils.TrackerUtils;

import java.io.File;
import java.io.IOException;

public class MP3Player implements Player
{
	private MediaPlayer player;
	private DeviceListener deviceListener;
	private AudioSetting setting;
	/**
	 * Duration and position in ms, written by the ProgressThread and reused by stop for its last
	 * progress report.
	 */
	private int audioDuration = 0;
	private int startMS;
	private int position;
	private ProgressThread playerThread;
	private File file;
	@Override
	public AudioSetting getSetting()
	{
		return this.setting;
	}	
	@Override
	public void init(AudioSetting setting)
	{
		this.setting = setting;
	}
	@Override
	public boolean isPlaying()
	{
		// The field is read once, so the null check and the call use the same object.
		MediaPlayer mp = player;
		return mp == null ? false : mp.isPlaying();
	}
	@Override
	public void play(File audioFile) throws IOException
	{
		play(audioFile, 0);
	}
	@Override
	public void play(File audioFile, int startMS) throws IOException
	{
		this.startMS = startMS;
		this.file = audioFile;
		// A new MediaPlayer is made on each call. Only IOException reaches the caller; the other
		// setup failures release the player, null it and return normally.
		player = new MediaPlayer();
		try
		{
			player.setDataSource(file.getAbsolutePath());
			player.setLooping(false);
			player.setVolume(0.7f, 0.7f);
			initEventListeners(player);
			player.prepare();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			player.release();
			player = null;
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			player.release();
			player = null;
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			player.release();
			player = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			player.release();
			player = null;
			throw e;
		}
	}
	
	/**
	 * Carries MediaPlayer's what and extra error codes along with the cause.
	 */
	public static class MP3PlayerException extends Exception
	{
		private static final long serialVersionUID = 1L;
		private int what;
		private int extra;
		public MP3PlayerException(Exception ex, int what, int extra)
		{
			super(ex);
			this.what = what;
			this.extra = extra;
		}
		public int getWhat()
		{
			return what;
		}
		public int getExtra()
		{
			return extra;
		}
	}
	
	/**
	 * Works like play(File, int) but takes a path string and sets the music stream type. It clears
	 * file, so progress reports a byte count of 0.
	 */
	public void play(String path, int startMS) throws IOException
	{
		this.startMS = startMS;
		this.file = null;
		player = new MediaPlayer();
		try
		{
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(path);
			player.setLooping(false);
			player.setVolume(0.7f, 0.7f);
			
			initEventListeners(player);
			player.prepare();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			player.release();
			player = null;
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			player.release();
			player = null;
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			player.release();
			player = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			player.release();
			player = null;
			throw e;
		}
	}
	private void initEventListeners(MediaPlayer player)
	{
		player.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Completion stops the player only when a listener is set; stop then waits for the
				// ProgressThread, which releases the player.
				if(deviceListener != null) 
				{
					try
					{
						stop();
					}
					catch(Exception ex)
					{
						TrackerUtils.trackError("player complete.stop", ex.getMessage());
					}
				}
			}
		});
		player.setOnErrorListener(new OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				if (deviceListener != null)
				{
					stop();
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		player.setOnPreparedListener(new OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Seeks before starting so playback begins at startMS. The progress thread starts
				// after start because its loop runs only while isPlaying is true.
				mp.seekTo(startMS);
				mp.start();
				if (deviceListener != null) {
					deviceListener.start(MP3Player.this);
				}
				playerThread = new ProgressThread();
				playerThread.start();
			}
		});
		player.setOnBufferingUpdateListener(new OnBufferingUpdateListener()
		{
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent)
			{
				Log.d("MP3Player", "buffering: " + percent + "%");
			}
		});
	}
	@Override
	public DeviceListener getDeviceListener()
	{
		return deviceListener;
	}
	@Override
	public void setDeviceListener(DeviceListener deviceListener)
	{
		this.deviceListener = deviceListener;
	}
	@Override
	public void stop()
	{
		// ProgressThread may release and null the field meanwhile, so the player is read once.
		MediaPlayer mp = player;
		if (mp != null)
		{
			try
			{
				mp.stop();
			}
			catch(IllegalStateException e)
			{
				TrackerUtils.trackError("player.stop", e.getMessage());
				e.printStackTrace();
			}
			
			// Joining lets the ProgressThread, which leaves its loop once isPlaying turns false,
			// release the player and deliver end before the progress report below.
			if (playerThread != null)
			{
				try
				{
					playerThread.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			if (deviceListener != null) {
				// Position and duration are the last values the thread polled; the byte count is
				// the file length, or 0 when a path was played.
				deviceListener.progress(this, position, audioDuration, file == null ? 0 : (int) file.length());
			}
		}
	}
	@Override
	public void freeResource()
	{
		
	}
	
	private class ProgressThread extends Thread
	{
		public int sleepInterval = 150;
	    @Override
	    public void run()
	    {
	    	Exception error = null;
	    	try
	    	{
		    	// After each sleep the loop reads duration and position and reports them. Any
		    	// exception ends the loop and is passed to end as the error.
		    	while (player != null && player.isPlaying())
		    	{
					try
					{
						Thread.sleep(sleepInterval);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					audioDuration = player.getDuration();
					position = player.getCurrentPosition();
					if (deviceListener != null)
					{
						deviceListener.progress(MP3Player.this, position, audioDuration, file == null ? 0 : (int) file.length());
					}
				}
	    	}
	    	catch(Exception ex){
	    		error = ex;
	    	}
	    	
	    	if (player != null) {
				player.release();
			}
			player = null;
			if (deviceListener != null)
			{
				deviceListener.end(MP3Player.this, error);
			}
	    }
	}	
}
