/*
 * Drives the settings screen the way a user does, opening it from the main menu and changing four
 * preferences through their dialogs, then checks that the next recording picks them up. The tap
 * helper finds a preference row in the settings list by identity, clicks it and returns the dialog
 * it opened, so each change is a tap followed by a click inside that dialog. The recorder service
 * is supplied only after the settings are saved, and the recorder's gain is read from a private
 * field by reflection while recording runs.
 */
package fox.voice.audiorecorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.ListView;

import fox.voice.audiorecorder.service.RecorderService;
import fox.voice.audiorecorder.settings.SettingsActivity;
import fox.voice.data.AudioSetting;
import fox.voice.utils.Constants;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        // Clears the microphone source the recording set up on ShadowAudioRecord, so it does not
        // carry over into the next test.
        ShadowAudioRecord.clearSource();
    }

    /** Storage path, format, author and MP3 gain set in the settings screen are used by the next recording. */
    @Test
    public void nextRecordingUsesTheSettings() throws Exception {
        MainActivity first = AppTestSupport.startMain();
        AppTestSupport.selectMenuItem(first, R.string.setting_menu_label);
        // The menu item only starts the settings activity; Robolectric records the intent, and the
        // activity is built from it here.
        Intent next = shadowOf(first).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        File folder = new File(Environment.getExternalStorageDirectory(), "Memos");

        AlertDialog dialog = tap(settings, "setting_storage_path");
        dialog.<EditText>findViewById(R.id.pathEdit).setText(folder.getPath());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog = tap(settings, "setting_audio_setting");
        // The format dialog's rows follow AudioSetting.SUPPORTED_SETTINGS, so the wanted setting's
        // index in that array is the row to click.
        int mp3 = Arrays.asList(AudioSetting.SUPPORTED_SETTINGS).indexOf(AudioSetting.getSupportedAudioSetting("MP3 22.05kHz 64kbps Mono"));
        dialog.getListView().performItemClick(null, mp3, mp3);
        // The author preference opens an edit dialog; its text is set on the preference's own
        // EditText and stored by the dialog's positive button.
        tap(settings, "setting_audio_info_author");
        ((EditTextPreference) settings.findPreference("setting_audio_info_author")).getEditText().setText("Alice");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog = tap(settings, "setting_mp3_gain");
        // Row 2 of the gain list is what makes the recorder's volumeUpRatio 3, as asserted below.
        dialog.getListView().performItemClick(null, 2, 2);
        // Runs the pending main-looper work so the chosen values are stored before a new main
        // screen reads them.
        AppTestSupport.idle();

        // The service must exist before MainActivity starts, so that the page's bind receives this
        // service's binder.
        RecorderService service = RecorderPageSteps.provideRecorderService();
        MainActivity main = AppTestSupport.startMain();
        // Once the main screen is up, the shared storage constant already points at the chosen
        // Memos folder.
        assertEquals(folder, Constants.STORAGE_FOLDER_FILE);
        main.findViewById(R.id.actionImage).performClick();
        AppTestSupport.settle(300);
        Field gain = service.getRecorder().getClass().getDeclaredField("volumeUpRatio");
        gain.setAccessible(true);
        assertEquals(3, gain.getInt(service.getRecorder()));
        assertEquals("MP3 22.05kHz 64kbps Mono", service.getRecorder().getSetting().toString());
        main.findViewById(R.id.actionImage).performClick();
        // The tag is written some time after the stop click, and artist returns null until the
        // file reads, so this polls until the artist is Alice.
        AppTestSupport.await(10000, () -> "Alice".equals(artist(new File(folder, RecorderPageSteps.text(main, R.id.fileNameText)))));
    }

    private static String artist(File mp3) {
        try {
            return AudioFileIO.read(mp3).getTag().getFirst(FieldKey.ARTIST);
        } catch (Exception e) {
            return null; // not written yet
        }
    }

    /** Taps the preference row with that key, as the user does in the settings list. */
    static AlertDialog tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Identity comparison works because the adapter's items are the Preference objects
            // themselves; no match anywhere ends in the AssertionError below.
            if (item == settings.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                AppTestSupport.idle();
                // The tap opens the preference's dialog, which is then the latest one ShadowDialog
                // knows.
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no preference " + key);
    }
}
