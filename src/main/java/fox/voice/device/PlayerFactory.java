/*
 * Picks a player by the setting's file type and initialises it with that setting; any other type
 * gives null. createMP3Player returns a player without calling init, so its setting stays unset.
 */
package fox.voice.device;

import fox.voice.data.AudioSetting;
import fox.voice.data.AudioSetting.FileType;

public class PlayerFactory
{
	public static Player createPlayer(AudioSetting setting)
	{
		Player ret = null;
		if (FileType.Wav.equals(setting.fileType)) {
			ret = new WavePlayer();
			ret.init(setting);
		}
		else if (FileType.MP3.equals(setting.fileType)) {
			ret = new MP3Player();
			ret.init(setting);
		}
		return ret;
	}
	public static Player createMP3Player()
	{
		return new MP3Player();
	}
}
