/*
 * Tests multiple selection on the Files tab. Two of three WAV files are marked, given one typed
 * tag and a gallery picture, and saved. Only those two get a metadata row and a picture. The same
 * two are then marked again and deleted, taking their files, pictures and rows with them. The menu
 * is read from the window's options panel because its items change with the mode.
 */
package fox.voice.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import fox.voice.audiorecorder.callback.AudioPictureBridgeActivity;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.FileMetaInfo;
import fox.voice.data.MetadataDAO;
import fox.voice.data.TagData;
import fox.voice.utils.Constants;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: multiple selection on the Files tab, batch edit and batch delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MultipleSelectionTest {

    @Test
    public void markedFilesGetTheSameTagsAndPictureThenAreDeleted() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        File[] files = new File[3];
        // Three one-second 8 kHz WAV files are named 0.wav, 1.wav and 2.wav.
        for (int i = 0; i < 3; i++) {
            files[i] = FileListTest.writeWave(Constants.STORAGE_FOLDER_FILE, i + ".wav", 8000, 2);
        }
        ListView list = FileListTest.openFiles(activity, 3);

        // batch edit of the first two: a typed tag and a picture from the gallery
        markFirstTwo(activity, list);
        // Marked rows are painted with the colour 0xFF2E8A1D.
        assertEquals(0xFF2E8A1D, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        selectAction(activity, R.string.menu_edit_fileinfo);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) edit.findViewById(R.id.tagTextView)).setText("birds", false);
        edit.findViewById(R.id.audioPicture).performClick();
        AppTestSupport.idle();
        // The picture menu is a list inside the dialog's custom area, and its first item chooses
        // from the gallery.
        ListView pictureMenu = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        pictureMenu.performItemClick(pictureMenu.getChildAt(0), 0, 0); // choose from gallery
        // The bridge activity is built from the intent the main activity started, and it goes on
        // to start the gallery pick.
        Activity bridge = Robolectric.buildActivity(AudioPictureBridgeActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        // An image entry is inserted into MediaStore, and its DATA path is then read so that a
        // real JPEG can be written there for the picked uri.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        Cursor stored = activity.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        assertTrue(stored.moveToFirst());
        FileListTest.writeJpeg(new File(stored.getString(0)), 30, 20);
        // The gallery's result, carrying the picked uri, is delivered to the bridge as RESULT_OK.
        shadowOf(bridge).receiveResult(shadowOf(bridge).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        // The main activity is paused and resumed as it would be on returning from the gallery.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
        // The picture is written off the main thread, so the test waits until the second file's
        // photo exists.
        AppTestSupport.await(10000, () -> AudioPhotoDAO.prepareAudioFile(files[1]).exists());
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The selection item reappears once the mode has ended, and the edit item is then hidden.
        AppTestSupport.await(10000, () -> menuItem(activity, R.string.file_list_multiple_select) != null);
        assertFalse(menuItem(activity, R.string.menu_edit_fileinfo).isVisible());
        MetadataDAO dao = new MetadataDAO(activity);
        for (int i = 0; i < 2; i++) {
            FileMetaInfo meta = dao.findMetaInfo(files[i].getAbsolutePath());
            // Each marked file has exactly one tag, "birds" of the typed kind.
            assertArrayEquals(new TagData[] { TagData.create("birds", null, "typed") }, dao.fillTags(meta, meta.getId()));
            assertTrue(AudioPhotoDAO.prepareAudioFile(files[i]).exists());
        }
        // The unmarked file gets neither a metadata row nor a picture.
        assertNull(dao.findMetaInfo(files[2].getAbsolutePath()));
        assertFalse(AudioPhotoDAO.prepareAudioFile(files[2]).exists());

        // batch delete of the first two, confirmed
        markFirstTwo(activity, list);
        selectAction(activity, R.string.file_list_delete_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only 2.wav remains once the delete has run.
        FileListTest.waitForRows(activity, 1);
        assertEquals("2.wav", FileListTest.text(list.getChildAt(0), R.id.fileNameText));
        for (int i = 0; i < 2; i++) {
            assertFalse(files[i].exists());
            assertFalse(AudioPhotoDAO.prepareAudioFile(files[i]).exists());
            assertNull(dao.findMetaInfo(files[i].getAbsolutePath()));
        }
    }

    /**
     * Selection mode is entered through the menu, and then the first two rows are tapped.
     */
    private static void markFirstTwo(Activity activity, ListView list) {
        selectAction(activity, R.string.file_list_multiple_select);
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        AppTestSupport.idle();
    }

    /** The item from the menu the action bar shows (AppTestSupport builds a new one; titles here change with the mode). */
    private static MenuItem menuItem(Activity activity, int titleRes) {
        // The window's options panel state is read without creating it, and its menu is the one
        // the action bar currently shows.
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        Menu menu = ReflectionHelpers.getField(panel, "menu");
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        // The result is null when no item carries that title in the current mode.
        return null;
    }

    private static void selectAction(Activity activity, int titleRes) {
        // The item is dispatched as if it had been picked from the options panel, and the looper
        // is run afterwards.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, titleRes));
        AppTestSupport.idle();
    }
}
