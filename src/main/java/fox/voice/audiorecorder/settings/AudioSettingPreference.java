/*
 * A list preference for choosing the audio format. Its entries and values are the string forms of
 * AudioSetting.SUPPORTED_SETTINGS, and the first one is the default. The dialog lists settings
 * through AudioSettingsAdapter. A choice is written to shared preferences, and the summary shows
 * it as "<fileType>, <value>".
 */
package fox.voice.audiorecorder.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

import fox.voice.audiorecorder.R;
import fox.voice.data.AudioSetting;
import fox.voice.data.adapter.AudioSettingsAdapter;

public class AudioSettingPreference extends ListPreference {

    private AudioSettingsAdapter adapter;

    public AudioSettingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        initValues();
    }

    private void initView() {
        setDialogTitle(R.string.dialog_title_format);
    }

    private void initValues() {
        // Entries and entry values are the same strings, so the displayed text is also the stored
        // value.
        String[] aValues = new String[AudioSetting.SUPPORTED_SETTINGS.length];
        int index = 0;
        for (AudioSetting as : AudioSetting.SUPPORTED_SETTINGS) {
            aValues[index] = as.toString();
            index++;
        }

        setEntries(aValues);
        setEntryValues(aValues);

        // Nothing stored yet, so the first supported setting is used.
        if (getValue() == null) {
            setValue(getDefault());
        }

        setSummary(getValue());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        adapter = new AudioSettingsAdapter(getContext());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ignores positions outside the adapter, such as -1.
                if (which > -1 && which < adapter.getCount()) {
                    AudioSetting as = (AudioSetting) adapter.getItem(which);
                    String strValue = as.toString();

                    // Stores the value twice. persistString depends on the preference being
                    // persistent, while updatePreference writes the key directly and commits
                    // synchronously.
                    persistString(strValue);
                    updatePreference(strValue);

                    setValue(strValue);

                    setSummary(as.fileType.toString() + ", " + strValue);
                }
            }
        });
    }

    private String getDefault() {
        return AudioSetting.SUPPORTED_SETTINGS[0].toString();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String value = null;
        if (restoreValue) {
            // Reads the stored string, falling back to the first setting's string when the key is
            // absent.
            value = getSharedPreferences().getString(getKey(), getDefault());
        } else {
            value = defaultValue.toString();
        }

        if (!restoreValue) {
            persistString(value);
        }
        // getValue then reports this value instead of the first setting the constructor chose.
        setValue(value);

        // A stored string that matches no supported setting takes its file type from the first
        // setting. The summary still shows the stored string.
        AudioSetting as = AudioSetting.getSupportedAudioSetting(value);
        if (as == null) {
            as = AudioSetting.SUPPORTED_SETTINGS[0];
        }

        if (as != null) {
            setSummary(as.fileType.toString() + ", " + value);
        }
    }

    private void updatePreference(String newValue) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(getKey(), newValue);
        editor.commit();
    }
}
