/*
 * A dialog preference for the folder where recordings are stored. The dialog shows an editable
 * path filled with the stored value. checkPath validates the path on every edit and shows a hint.
 * On OK, a valid, changed, trimmed path is saved. A toast confirms the change and a tracker event
 * is recorded. An invalid path only shows a toast. The default is a VoiceRecorder folder under
 * external storage.
 */
package fox.voice.audiorecorder.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fox.voice.audiorecorder.R;
import fox.voice.utils.TrackerUtils;

import java.io.File;
import java.io.IOException;

public class FilePathPreference extends DialogPreference {

    private EditText pathEdit;
    private TextView textHint;

    private String oldValue;

    public FilePathPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        // Shows the default until onSetInitialValue replaces it with the stored value.
        updateSummary(getDefault());
    }

    private void initView() {
        setDialogTitle(R.string.dialog_title_storage_path);
    }

    /**
     * Returns 0 for a usable path, otherwise a string resource id. Empty or all-blank text gives
     * the empty-path error. If the canonical path fails with an IOException, the invalid-character
     * error is returned.
     */
    private int checkPath() {
        int msg = R.string.error_file_path_empty;
        if (pathEdit.getText() != null) {
            String strPath = "" + pathEdit.getText();
            strPath = strPath.trim();
            if (!"".equals(strPath)) {
                File fTest = new File(strPath);

                msg = R.string.error_file_invalid_character;
                try {
                    if (fTest.getCanonicalPath() == null) {
                        return R.string.error_file_invalid_character;
                    }

                    // Walks up to the nearest writable ancestor, so a folder that does not exist
                    // yet passes when its parent can be written. For "/a/b/new" with only "/a"
                    // writable, fTest ends at "/a". If no ancestor is writable, fTest becomes null
                    // and the path is rejected.
                    for (; fTest != null && !fTest.canWrite(); ) {
                        fTest = fTest.getParentFile();
                    }

                    if (fTest == null || !fTest.canWrite()) {
                        return R.string.error_file_unable_to_write;
                    }

                    msg = 0;
                } catch (IOException e) {
                    return msg;
                }

                // fTest is the writable path found above. A writable existing regular file stops
                // the walk at itself, so a path naming such a file is rejected as already
                // existing.
                if (fTest.exists() && (!fTest.isDirectory())) {
                    msg = R.string.toast_fileinfo_edit_file_existed;
                }
            }
        }

        return msg;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vwMain = inflater.inflate(R.layout.file_path_edit, null);
        pathEdit = (EditText) vwMain.findViewById(R.id.pathEdit);
        textHint = (TextView) vwMain.findViewById(R.id.hintText);

        // The value read when the dialog is built; OK compares the edited text with it to skip
        // saving an unchanged path.
        oldValue = getSharedPreferences().getString(getKey(), getDefault());
        pathEdit.setText(oldValue);
        pathEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-validates on every keystroke and clears the hint once the path is valid.
                int nMsg = checkPath();
                if (nMsg != 0) {
                    textHint.setText(nMsg);
                } else {
                    textHint.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        builder.setView(vwMain);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int nMsg = checkPath();

                String strNew = "" + pathEdit.getText();
                strNew = strNew.trim();

                // An invalid path only shows a toast, and an unchanged path does nothing, so only
                // a valid, different path is saved.
                if (nMsg != 0) {
                    Toast.makeText(getContext(), nMsg, Toast.LENGTH_LONG).show();
                } else if (!oldValue.equals(strNew)) {
                    updatePreference(strNew);
                    Toast.makeText(getContext(), R.string.setting_file_path_updated, Toast.LENGTH_LONG).show();
                    // The event carries the device manufacturer and model, bracketed, followed by
                    // the new path.
                    TrackerUtils.trackSettingsChanged("File Path",
                            "[" + Build.MANUFACTURER + "$$" + Build.MODEL + "]" + strNew);
                }
            }
        });
    }

    /**
     * Appends the folder name after exactly one slash. "/storage/emulated/0" becomes
     * "/storage/emulated/0/VoiceRecorder", and a root ending in "/" gets no second slash.
     */
    public static String getDefault() {
        String defaultValue = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (defaultValue.endsWith("/")) {
            defaultValue += "VoiceRecorder";
        } else {
            defaultValue += "/VoiceRecorder";
        }

        return defaultValue;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String value = null;
        if (restoreValue) {
            value = getSharedPreferences().getString(getKey(), getDefault());
        } else {
            value = defaultValue.toString();
        }

        // When not restoring, the default passed in is written out so that later reads find it.
        if (!restoreValue) {
            persistString(value);
        }

        updateSummary(value);
    }

    /**
     * Updates the summary first, then writes the key and commits synchronously.
     */
    private void updatePreference(String newValue) {
        updateSummary(newValue);

        SharedPreferences.Editor editor = getEditor();
        editor.putString(getKey(), newValue);
        editor.commit();
    }

    private void updateSummary(String v) {
        setSummary(v);
    }
}
