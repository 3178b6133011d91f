/*
 * Builds a recorder for the setting's file type and initialises it with that setting, or returns
 * null for any other type.
 */
package fox.voice.device;

import fox.voice.data.AudioSetting;
import fox.voice.data.AudioSetting.FileType;

public class RecorderFactory
{
	/**
	 * Returned instead of a real recorder when testingMode is set; it must be assigned beforehand,
	 * because init is called on it.
	 */
	public static Recorder testRecorder = null;
	public static Recorder createRecorder(AudioSetting setting)
	{
		Recorder ret = null;
		if (AudioSetting.testingMode) {
			ret = testRecorder;
			ret.init(setting);
		}
		else if (FileType.Wav.equals(setting.fileType)) {
			ret = new WaveRecorder();
			ret.init(setting);
		}
		else if (FileType.MP3.equals(setting.fileType)) {
			ret = new MP3Recorder();
			ret.init(setting);
		}
		return ret;
	}	
}
