package fox.voice.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A recording format. The catalogue below is probed against the device once; the names of the
 * formats that passed are kept in the default SharedPreferences, so later starts skip the probe.
 */
public class AudioSetting {
	public enum FileType { Wav, MP3 }

	public static class MP3AudioSetting extends AudioSetting {
		/**
		 * kbps, handed to LAME.
		 */
		public int bitRate;

		public MP3AudioSetting(int sampleRate, int channelCount, int bitRate) {
			super(FileType.MP3, sampleRate, channelCount, 2);
			this.bitRate = bitRate;
			this.quality += " " + bitRate + "kbps";
		}

		@Override
		public int getFileBytePerSecond() {
			return bitRate * 1000 / 8;
		}
	}

	/**
	 * Newline-separated toString() of the formats that passed probing; "" when none did.
	 */
	private static final String PREF_PROBING_CACHE = "audio_setting_probing_cache";

	/**
	 * Array order is the display order, and the first one is the default format.
	 */
	private static final AudioSetting[] CATALOGUE = {
		new AudioSetting(FileType.Wav, 44100, 1, 2),
		new AudioSetting(FileType.Wav, 44100, 2, 2),
		new AudioSetting(FileType.Wav, 22050, 1, 2),
		new AudioSetting(FileType.Wav, 22050, 2, 2),
		new AudioSetting(FileType.Wav, 16000, 1, 2),
		new AudioSetting(FileType.Wav, 8000, 1, 2),
		new MP3AudioSetting(44100, 1, 128),
		new MP3AudioSetting(44100, 2, 128),
		new MP3AudioSetting(44100, 2, 192),
		new MP3AudioSetting(22050, 1, 64),
		new MP3AudioSetting(22050, 1, 32),
	};

	public static final FileType[] SUPPORTED_FILETYPES = FileType.values();
	public static AudioSetting[] SUPPORTED_SETTINGS = new AudioSetting[0];
	public static String monoText;
	public static String stereoText;
	public static boolean testingMode = false;

	public FileType fileType;
	public int sampleRate;
	public int channelCount;
	/**
	 * Bytes per sample: 2 for 16-bit PCM.
	 */
	public int byteRate;
	public int inBufferSize;
	public int outBufferSize;
	public int inChannelConfiguration;
	public int outChannelConfiguration;
	public int audioEncoding;
	/**
	 * The rate label, e.g. "44.1kHz", or "44.1kHz 128kbps" for MP3.
	 */
	public String quality;

	public AudioSetting(FileType fileType, int sampleRate, int channelCount, int byteRate) {
		this.fileType = fileType;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.byteRate = byteRate;
		this.audioEncoding = (byteRate == 1) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		this.inChannelConfiguration = (channelCount == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		this.outChannelConfiguration = (channelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		// 44100 gives "44.1kHz", 8000 gives "8kHz".
		this.quality = ((sampleRate % 1000 == 0) ? String.valueOf(sampleRate / 1000) : String.valueOf(sampleRate / 1000f)) + "kHz";
	}

	/**
	 * Sizes the buffers from the device minimums. inBufferSize is not positive when AudioRecord
	 * rejects the format; a rejected playback size falls back to the recording one.
	 */
	public void initBufferSizes() {
		inBufferSize = AudioRecord.getMinBufferSize(sampleRate, inChannelConfiguration, audioEncoding);
		outBufferSize = AudioTrack.getMinBufferSize(sampleRate, outChannelConfiguration, audioEncoding);
		if (outBufferSize <= 0) {
			outBufferSize = inBufferSize;
		}
	}

	public String getMIMEType() {
		return FileType.Wav.equals(fileType) ? "audio/x-wav" : "audio/mpeg";
	}

	public String getFileExt() {
		return fileType.name().toLowerCase(Locale.US);
	}

	/**
	 * PCM bytes per second, e.g. 44100 x 2 x 2 = 176400.
	 */
	public int getBytePerSecond() {
		return sampleRate * channelCount * byteRate;
	}

	/**
	 * Bytes per second of the file, used to estimate lengths from sizes.
	 */
	public int getFileBytePerSecond() {
		return getBytePerSecond();
	}

	/**
	 * Stored in preferences and in the metadata DB, so it must stay unique and stable, e.g.
	 * "WAV 44.1kHz Mono" or "MP3 44.1kHz 128kbps Stereo".
	 */
	@Override
	public String toString() {
		return fileType.name().toUpperCase(Locale.US) + " " + quality + " " + ((channelCount == 1) ? "Mono" : "Stereo");
	}

	public static AudioSetting getSupportedAudioSetting(String name) {
		for (AudioSetting as : SUPPORTED_SETTINGS) {
			if (as.toString().equals(name)) {
				return as;
			}
		}
		return null;
	}

	/**
	 * Fills SUPPORTED_SETTINGS from the cache, or probes the device and caches the outcome when
	 * there is no cache yet.
	 */
	public static void loadProbing(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String cached = prefs.getString(PREF_PROBING_CACHE, null);
		List<String> names = (cached == null) ? null : Arrays.asList(cached.split("\n"));
		ArrayList<AudioSetting> supported = new ArrayList<AudioSetting>();
		StringBuilder sbNames = new StringBuilder();
		for (AudioSetting as : CATALOGUE) {
			boolean bOK;
			if (names == null) {
				bOK = probe(as);
			} else {
				bOK = names.contains(as.toString());
				if (bOK) as.initBufferSizes();
			}
			if (bOK) {
				supported.add(as);
				sbNames.append(as.toString()).append('\n');
			}
		}
		SUPPORTED_SETTINGS = supported.toArray(new AudioSetting[0]);
		if (names == null) {
			prefs.edit().putString(PREF_PROBING_CACHE, sbNames.toString()).commit();
		}
	}

	public static void clearProbingCache(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_PROBING_CACHE).commit();
	}

	/**
	 * The format passes when AudioRecord reports a buffer size for it and a recorder built the way
	 * the recorders build theirs initialises.
	 */
	private static boolean probe(AudioSetting as) {
		as.initBufferSizes();
		if (as.inBufferSize <= 0) {
			return false;
		}
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, as.sampleRate,
					as.inChannelConfiguration, as.audioEncoding, as.inBufferSize * 10);
			return record.getState() == AudioRecord.STATE_INITIALIZED;
		} catch (Exception e) {
			// bad parameters or no permission to record
			return false;
		} finally {
			if (record != null) {
				record.release();
			}
		}
	}
}
