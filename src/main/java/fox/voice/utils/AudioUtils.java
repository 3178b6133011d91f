package fox.voice.utils;

import android.content.Context;
import android.media.AudioManager;

import fox.midi.utils.MP3File;
import fox.midi.utils.WaveFile;
import fox.voice.data.AudioSetting;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioUtils {
	public static boolean hasHeadsetNow(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.isWiredHeadsetOn();
	}

	/**
	 * A file in the storage folder that does not exist yet, named from the current date and time,
	 * e.g. 20240131_235959.wav; a second one in the same second gets 20240131_235959_2.wav.
	 */
	public static File prepareFile(AudioSetting as) {
		String strBase = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(Constants.STORAGE_FOLDER_FILE, strBase + "." + as.getFileExt());
		for (int i = 2; file.exists(); i++) {
			file = new File(Constants.STORAGE_FOLDER_FILE, strBase + "_" + i + "." + as.getFileExt());
		}
		return file;
	}

	/**
	 * The format of a recording, read from its header: the supported setting when one matches,
	 * else one built for the file. Null for other extensions and unreadable files.
	 */
	public static AudioSetting getAudioSetting(File file) {
		String strName = file.getName().toLowerCase(Locale.US);
		AudioSetting as = null;
		try {
			if (strName.endsWith(".wav")) {
				WaveFile wave = new WaveFile(file);
				if (wave.sampleRate > 0 && wave.channels > 0 && wave.byteRate > 0) {
					as = new AudioSetting(AudioSetting.FileType.Wav, wave.sampleRate, wave.channels, wave.byteRate);
				}
			} else if (strName.endsWith(".mp3")) {
				MP3File mp3 = new MP3File(file);
				// MP3File leaves the fields at 0 when the file cannot be read.
				if (mp3.sampleRate > 0 && mp3.bitRate > 0) {
					as = new AudioSetting.MP3AudioSetting(mp3.sampleRate, mp3.channels, (int) mp3.bitRate);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (as == null) {
			return null;
		}
		AudioSetting supported = AudioSetting.getSupportedAudioSetting(as.toString());
		if (supported != null && supported.byteRate == as.byteRate) {
			return supported;
		}
		as.initBufferSizes();
		return as;
	}
}
