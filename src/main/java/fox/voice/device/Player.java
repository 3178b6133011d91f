/*
 * Contract for audio playback: init with a setting, play a file from its start or from a
 * millisecond offset, stop, and report progress and end through a DeviceListener.
 */
package fox.voice.device;

import fox.voice.data.AudioSetting;

import java.io.File;
import java.io.IOException;

public interface Player
{
	AudioSetting getSetting();
    void init(AudioSetting setting);
	boolean isPlaying();
	void play(File audioFile) throws IOException;
	void play(File audioFile, int startMS) throws IOException;
    DeviceListener getDeviceListener();
    void setDeviceListener(DeviceListener playerListener);
    void stop();
    void freeResource();
}
