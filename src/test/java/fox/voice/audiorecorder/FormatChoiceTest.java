/*
 * Tests the recording-format list, which opens from the config button or the format text. While a
 * recording runs, a pick must be confirmed, and OK stops the recording before the new format is
 * applied. With no recording the pick applies at once, and the next recorded file has the picked
 * type.
 */
package fox.voice.audiorecorder;

import android.app.AlertDialog;

import fox.voice.audiorecorder.service.RecorderService;
import fox.voice.data.AudioSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormatChoiceTest {

    @Test
    public void listChangesTheFormatAndAsksFirstWhileRecording() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        RecorderService service = RecorderPageSteps.provideRecorderService();
        // This finds the index of the first MP3 entry in the catalogue.
        int mp3 = 0;
        while (AudioSetting.SUPPORTED_SETTINGS[mp3].fileType != AudioSetting.FileType.MP3) {
            mp3++;
        }

        // while recording, the pick is confirmed first and OK stops the recording
        activity.findViewById(R.id.actionImage).performClick();
        AppTestSupport.settle(300);
        activity.findViewById(R.id.configButton).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The list shows one item per supported setting.
        assertEquals(AudioSetting.SUPPORTED_SETTINGS.length, list.getListView().getCount());
        shadowOf(list).clickOnItem(mp3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_title_change_setting_confirm), shadowOf(confirm).getTitle());
        assertTrue(service.getRecorder().isRecording());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(service.getRecorder().isRecording());
        // Both the format label and the format icon must follow the confirmed MP3 pick.
        assertEquals(AudioSetting.SUPPORTED_SETTINGS[mp3].toString(), RecorderPageSteps.text(activity, R.id.audioTypeTex));
        assertEquals(R.drawable.format_mp3, RecorderPageSteps.icon(activity, R.id.fileFormat));

        // the format text opens the list too; the next file has the picked type
        activity.findViewById(R.id.audioTypeTex).performClick();
        // With no recording running, no confirmation appears and item 0 applies at once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(AudioSetting.SUPPORTED_SETTINGS[0].toString(), RecorderPageSteps.text(activity, R.id.audioTypeTex));
        // The record helper returns the new file, whose extension follows the first catalogue
        // entry.
        assertTrue(RecorderPageSteps.record(activity, 300).getName().endsWith(".wav"));
    }
}
