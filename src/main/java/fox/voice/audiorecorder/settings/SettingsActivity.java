package fox.voice.audiorecorder.settings;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import fox.voice.audiorecorder.R;

/**
 * The settings screen. The preferences write the default shared preferences, which the app reads
 * when it next needs each value.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
