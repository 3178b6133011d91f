/*
 * Holds the state and listener plumbing that recorders share, and leaves the capture itself to
 * doRecord. Callers set the context and listeners, and call init with a setting, before record,
 * which stores the target file and hands control to the subclass. Subclasses call dispatchStart
 * and dispatchProgress from their capture loop, so listeners see elapsed time and raw buffers.
 */
package fox.voice.device;

import android.content.Context;

import fox.voice.data.AudioSetting;

import java.io.File;

public abstract class AbstractRecorder implements Recorder
{
	protected Context context;
	protected AudioSetting setting;
	protected DeviceListener deviceListener;
	protected HeavyLoadProgressListener loadListener;
	/**
	 * Volatile because a capture thread reads it while stop or isRecording run on another thread.
	 */
	protected volatile boolean recording = false;
	protected File file = null;
	protected boolean liveRecording = false;
	protected int volumeUpRatio = 1;
	@Override
	public void setVolumeUpRatio(int volumeUpRatio)
	{
		this.volumeUpRatio = volumeUpRatio;
	}
	@Override
	public void setContext(Context context)
	{
		this.context = context;
	}
	@Override
	public AudioSetting getSetting()
	{
		return setting;
	}
	@Override
	public void init(AudioSetting setting)
	{
		this.setting = setting;
	}
	@Override
	public boolean isRecording()
	{
		return recording;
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
    public HeavyLoadProgressListener getHeavyLoadProgressListener()
	{
	    return loadListener;
    }
	@Override
    public void setHeavyLoadProgressListener(HeavyLoadProgressListener listener)
    {
	    this.loadListener = listener;
    }
	@Override
	public File getFile()
	{
		return file;
	}
	@Override
	public void record(File file)
	{
		this.file = file;
		doRecord();
	}
	@Override
	public boolean isLiveRecordingSupported()
	{
		return liveRecording;
	}
	@Override
	public void setLiveRecording(boolean liveRecording)
	{
		this.liveRecording = liveRecording;
	}
	protected void dispatchStart()
	{
		if (deviceListener != null)
		{
			deviceListener.start(this);
		}
	}
	protected void dispatchProgress(int readSize, long nRead, byte[] aBuffer)
	{
		if (deviceListener != null)
		{
			// Elapsed time is bytes read divided by bytes per second, so 44100 bytes at 88200
			// bytes per second gives 500 ms. It goes out as both position and duration, and init
			// must have stored a setting first.
			long nMS = (long) (((double) nRead / (double) setting.getBytePerSecond()) * 1000);
			deviceListener.progress(this, nMS, nMS, nRead);
			deviceListener.showAudioViz(this, aBuffer, readSize);
		}
	}
	
	protected abstract void doRecord();
}
