/*
 * Reads the audio author and album tags from the default shared preferences. When a key was never
 * set, a fixed fallback string is returned.
 */
package fox.voice.audiorecorder.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefSettings {

    public static String getAuthorSettings(Context activity) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        return sharedPref.getString("setting_audio_info_author", "velnotec Recorder");
    }

    public static String getAlbumSettings(Context activity) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        return sharedPref.getString("setting_audio_info_album", "recording");
    }
}
