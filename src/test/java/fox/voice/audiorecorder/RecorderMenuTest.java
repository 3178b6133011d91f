/*
 * Tests of the Recorder page's menu on a recording made through RecorderPageSteps. Delete asks
 * first, and on OK removes the audio file, its AudioPhotoDAO picture and its metadata row, then
 * resets the page. New resets the page but keeps the file. File options shows the file name and
 * offers Share, which starts a send of the WAV, and Set ringtone. Set ringtone reports failure
 * until LegacyMediaProvider is registered under MediaStore.AUTHORITY; the provider keeps the
 * inserted row so the test can check it. openFileOptions and clickItem find the options list and
 * click an item by its title.
 */
package fox.voice.audiorecorder;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.MetadataDAO;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderMenuTest {

    @Test
    public void deleteAsksThenRemovesFilePictureAndRowAndNewClearsThePage() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        RecorderPageSteps.provideRecorderService();
        File file = RecorderPageSteps.record(activity, 300);
        File picture = AudioPhotoDAO.prepareAudioFile(file);
        picture.getParentFile().mkdirs();
        assertTrue(picture.createNewFile());

        AppTestSupport.selectMenuItem(activity, R.string.delete_audio);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message ends with the name of the file to delete.
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith(file.getName()));
        // Showing the dialog alone must delete nothing.
        assertTrue(file.exists());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(file.exists() || picture.exists());
        assertNull(new MetadataDAO(activity).findMetaInfo(file.getAbsolutePath()));
        assertEquals(activity.getString(R.string.empty_msg), RecorderPageSteps.text(activity, R.id.fileNameText));

        // A second recording checks that New clears the page without touching the file.
        file = RecorderPageSteps.record(activity, 300);
        AppTestSupport.selectMenuItem(activity, R.string.new_audio);
        assertEquals(activity.getString(R.string.empty_msg), RecorderPageSteps.text(activity, R.id.fileNameText));
        assertEquals(R.drawable.record_audio_large, RecorderPageSteps.icon(activity, R.id.actionImage));
        assertTrue(file.exists());
    }

    @Test
    public void fileOptionsShowTheFileThenShareAndRingtone() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        RecorderPageSteps.provideRecorderService();
        File file = RecorderPageSteps.record(activity, 300);

        ListView list = openFileOptions(activity);
        // The view at adapter position 0 carries the file-name text.
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.fileNameText);
        assertEquals(file.getName(), name.getText().toString());
        clickItem(list, R.string.menu_share);
        // The started activity wraps the share intent, which is read back from its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/x-wav", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Robolectric's media provider refuses rows naming their file, as scoped storage does
        clickItem(openFileOptions(activity), R.string.menu_ringtone);
        assertEquals(activity.getString(R.string.toast_set_ringtone_ng), ShadowToast.getTextOfLatestToast());
        // Registering the provider under the media authority sends the page's later insert to it.
        LegacyMediaProvider media = Robolectric.buildContentProvider(LegacyMediaProvider.class).create(MediaStore.AUTHORITY).get();
        clickItem(openFileOptions(activity), R.string.menu_ringtone);
        assertEquals(activity.getString(R.string.toast_set_ringtone_ok), ShadowToast.getTextOfLatestToast());
        // The inserted row names the file's path and marks it as a ringtone, with the app name as
        // artist.
        assertEquals(file.getAbsolutePath(), media.row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(activity.getString(R.string.app_name), media.row.getAsString(MediaStore.Audio.AudioColumns.ARTIST));
        // The default ringtone must be the Uri that insert returned, the table Uri with id 1.
        assertEquals(media.uri, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    private static ListView openFileOptions(MainActivity activity) {
        AppTestSupport.selectMenuItem(activity, R.string.file_options_menu);
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static void clickItem(ListView list, int titleRes) {
        // Starts after the header views so that i matches the position performItemClick expects;
        // the first item whose text equals the title is clicked.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            if (list.getContext().getString(titleRes).equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
                shadowOf(list).performItemClick(i);
                AppTestSupport.idle();
                return;
            }
        }
        // No item in the list had that title.
        throw new AssertionError("no item");
    }

    /** The media provider of the devices the app targets (API 22): it takes a row naming its file. */
    public static class LegacyMediaProvider extends ContentProvider {
        /**
         * Values from the latest insert; each insert replaces the previous row.
         */
        ContentValues row;
        Uri uri;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            row = values;
            // Every insert answers with id 1 appended to the table Uri and keeps that Uri for the
            // test.
            return uri = ContentUris.withAppendedId(table, 1);
        }

        @Override
        public String getType(Uri uri) {
            // Needs an insert first, since the MIME type is read from the stored row.
            return row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries return no cursor; the page under test only inserts.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports that no rows were changed.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports that no rows were removed.
            return 0;
        }
    }
}
