package fox.voice.audiorecorder.settings;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import fox.voice.audiorecorder.R;
import fox.voice.data.AudioSetting;

/**
 * The settings screen. The preferences write the default shared preferences, which the app reads
 * when it next needs each value.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The format list needs the probed formats; the main screen skips probing when the storage
        // folder is unusable and sends the user here.
        AudioSetting.loadProbing(this);
        addPreferencesFromResource(R.xml.preferences);
    }
}
