/*
 * Contract for recorders: set the context, setting, listeners and volume ratio, then record into a
 * file, with pause, resume and stop while capture runs. getTotalRecordMS reports captured time,
 * and live recording echoes the input when the recorder supports it.
 */
package fox.voice.device;

import android.content.Context;

import fox.voice.data.AudioSetting;

import java.io.File;

public interface Recorder
{
	public void setVolumeUpRatio(int volumeUpRatio);
    public void setContext(Context context);
	public AudioSetting getSetting();
	public void init(AudioSetting setting);
	public boolean isRecording();
	public DeviceListener getDeviceListener();
    public void setDeviceListener(DeviceListener recorderListener);
    HeavyLoadProgressListener getHeavyLoadProgressListener();
    void setHeavyLoadProgressListener(HeavyLoadProgressListener listener);
	public void stop();
    public void freeResource();
    public File getFile();
    public void record(File file);
    public long getTotalRecordMS();
    public boolean isLiveRecordingSupported();
    public void setLiveRecording(boolean liveRecording);
    public void pause();
    public void resume();
    public boolean isPaused();
}
