package fox.voice.audiorecorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import fox.voice.audiorecorder.settings.SettingsActivity;
import fox.voice.data.AudioSetting;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilePathPreferenceTest {

    /**
     * Reached from the main screen of a fresh start whose storage path is unusable. Each keystroke
     * checks the path; OK on a refused path only shows the hint as a toast.
     */
    @Test
    public void pathChecks() throws Exception {
        AudioSetting.SUPPORTED_SETTINGS = new AudioSetting[0];
        File file = File.createTempFile("rec", ".txt", RuntimeEnvironment.getApplication().getCacheDir());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setting_storage_path", file.getPath() + "/rec").commit();
        MainActivity main = AppTestSupport.startMain();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        AlertDialog dialog = SettingsTest.tap(settings, "setting_storage_path");
        EditText path = dialog.findViewById(R.id.pathEdit);
        TextView hint = dialog.findViewById(R.id.hintText);

        path.setText(settings.getCacheDir() + "/new/rec");
        assertEquals("", hint.getText().toString());
        Object[][] cases = {
            {" ", R.string.error_file_path_empty},
            {settings.getCacheDir() + "/a\u0000b", R.string.error_file_invalid_character},
            // relative, and no part of it exists: no writable folder above it
            {"missing/rec", R.string.error_file_unable_to_write},
            {file.getPath(), R.string.toast_fileinfo_edit_file_existed},
            {file.getPath() + "/rec", R.string.toast_fileinfo_edit_file_existed},
        };
        for (Object[] c : cases) {
            path.setText((String) c[0]);
            assertEquals((String) c[0], settings.getString((Integer) c[1]), hint.getText().toString());
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(settings.getString(R.string.toast_fileinfo_edit_file_existed), ShadowToast.getTextOfLatestToast());
        assertEquals(file.getPath() + "/rec", PreferenceManager.getDefaultSharedPreferences(settings).getString("setting_storage_path", null));
    }
}
