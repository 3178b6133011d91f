package fox.voice.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fox.voice.audiorecorder.callback.AudioPictureBridgeActivity;
import fox.voice.data.FileMetaInfo;
import fox.voice.data.MetadataDAO;
import fox.voice.data.TagData;
import fox.voice.utils.Constants;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import spaceserver.SpaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EditFileInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SpaceServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            SpaceTabTest.stopSpace(server);
        }
        ShadowAudioRecord.clearSource();
    }

    /** Records an MP3 on the Recorder page, then renames it, tags it and gives it a gallery picture. */
    @Test
    public void editsInfoOfARecording() throws Exception {
        server = SpaceTabTest.startSpace(tmp.newFolder()); // also answers the Wikipedia suggestions
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setting_audio_setting", "MP3 44.1kHz 128kbps Mono").commit();
        RecorderPageSteps.provideRecorderService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.idle();
        File recording = RecorderPageSteps.record(main.get(), 500);

        AppTestSupport.selectMenuItem(main.get(), R.string.file_options_menu);
        clickItem(ShadowDialog.getLatestDialog(), R.string.menu_edit_fileinfo);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) edit.findViewById(R.id.filenameInput);
        assertEquals(recording.getName().replace(".mp3", ""), name.getText().toString());

        Uri picked = galleryImage(main.get());
        edit.findViewById(R.id.audioPicture).performClick();
        clickItem(ShadowDialog.getLatestDialog(), R.string.menu_choose_from_gallery);
        returnThroughBridge(main, new Intent().setData(picked), new File(Constants.STORAGE_FOLDER_FILE, ".images/" + recording.getName() + ".jpg"));

        AutoCompleteTextView tagInput = (AutoCompleteTextView) edit.findViewById(R.id.tagTextView);
        tagInput.requestFocus();
        tagInput.setText("Ta");
        AppTestSupport.await(5000, () -> tagInput.getAdapter().getCount() > 0);
        assertEquals("Taipei", tagInput.getAdapter().getItem(0));
        // Android opens the list when the suggestions arrive; under Robolectric no window counts as
        // visible, so it is opened here. Then the user taps the first suggestion.
        tagInput.showDropDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
        tagInput.setText("hello");
        name.setText("memo");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        File memo = new File(Constants.STORAGE_FOLDER_FILE, "memo.mp3");
        assertFalse(recording.exists());
        assertTrue(memo.isFile());
        assertTrue(new File(Constants.STORAGE_FOLDER_FILE, ".images/memo.mp3.jpg").isFile());
        MetadataDAO dao = new MetadataDAO(main.get());
        FileMetaInfo meta = dao.findMetaInfo(memo.getAbsolutePath());
        Set<String> tags = new HashSet<String>();
        for (TagData tag : dao.fillTags(meta, meta.getId())) {
            tags.add(tag.getText() + " " + tag.getUrl());
        }
        assertEquals(Set.of("Taipei http://en.wikipedia.org/wiki/Taipei", "hello null"), tags);
        assertEquals(" Taipei, wiki: http://en.wikipedia.org/wiki/Taipei\nhello\n",
                AudioFileIO.read(memo).getTag().getFirst(FieldKey.COMMENT));
    }

    /**
     * From a Files row: empty, invalid and taken names are refused with a hint and a toast; the
     * camera's picture is saved and "clear" removes it.
     */
    @Test
    public void refusesBadNamesAndTakesAndClearsPicture() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "VoiceRecorder");
        dir.mkdirs();
        File a = FileListTest.writeWave(dir, "a.wav", 8000, 2);
        FileListTest.writeWave(dir, "b.wav", 8000, 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.idle();
        // b is given a gallery image removed before it is read; the next pick still goes to its own file
        ListView list = FileListTest.openFiles(main.get(), 2);
        list.getChildAt(1).findViewById(R.id.optionButton).performClick();
        clickItem(ShadowDialog.getLatestDialog(), R.string.menu_edit_fileinfo);
        Dialog editB = ShadowDialog.getLatestDialog();
        Uri gone = galleryImage(main.get());
        main.get().getContentResolver().delete(gone, null, null);
        editB.findViewById(R.id.audioPicture).performClick();
        clickItem(ShadowDialog.getLatestDialog(), R.string.menu_choose_from_gallery);
        returnThroughBridge(main, new Intent().setData(gone), null);
        editB.cancel();
        list.getChildAt(0).findViewById(R.id.optionButton).performClick();
        clickItem(ShadowDialog.getLatestDialog(), R.string.menu_edit_fileinfo);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) edit.findViewById(R.id.filenameInput);
        TextView hint = (TextView) edit.findViewById(R.id.hintText);
        assertEquals("a", name.getText().toString());
        String[] bad = {"  ", "x\u0000y", "b"};
        int[] hints = {R.string.error_file_path_empty, R.string.toast_fileinfo_edit_invalid_filename,
                R.string.toast_fileinfo_edit_file_existed};
        for (int i = 0; i < bad.length; i++) {
            name.setText(bad[i]);
            assertEquals(main.get().getString(hints[i]), hint.getText().toString());
        }
        name.setText("a");
        assertEquals("", hint.getText().toString());

        File camera = new File(Environment.getExternalStorageDirectory(), "tmp");
        FileListTest.writeJpeg(camera, 40, 30);
        // Below target 30 Android scans a file:// EXTRA_OUTPUT into MediaStore, which Robolectric's
        // media provider cannot do; from 30 on the file Uri goes to the camera unchanged.
        main.get().getApplicationInfo().targetSdkVersion = 30;
        edit.findViewById(R.id.audioPicture).performClick();
        clickItem(ShadowDialog.getLatestDialog(), R.string.menu_take_picture);
        File picture = new File(dir, ".images/a.wav.jpg");
        returnThroughBridge(main, null, picture);
        assertFalse(camera.exists());
        edit.findViewById(R.id.clear_audio_pic).performClick();
        assertFalse(picture.exists());

        name.setText("b");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(main.get().getString(R.string.toast_fileinfo_edit_file_existed), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFile());
    }

    /** An image the gallery app would list: a MediaStore row whose file holds a JPEG. */
    private static Uri galleryImage(Activity activity) throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "pic.jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Cursor cursor = activity.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        FileListTest.writeJpeg(new File(cursor.getString(0)), 40, 30);
        cursor.close();
        return uri;
    }

    /**
     * The main screen starts the bridge and is paused; the bridge starts the gallery or camera,
     * gets its result and brings the main screen back, which hands the result on as it resumes;
     * then the picture is saved in the background.
     */
    private static void returnThroughBridge(ActivityController<MainActivity> main, Intent result, File picture) throws Exception {
        Intent bridgeIntent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        AudioPictureBridgeActivity bridge = Robolectric.buildActivity(AudioPictureBridgeActivity.class, bridgeIntent).setup().get();
        shadowOf(bridge).receiveResult(shadowOf(bridge).getNextStartedActivity(), Activity.RESULT_OK, result);
        assertTrue(bridge.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(bridge).getNextStartedActivity().getComponent().getClassName());
        main.resume();
        if (picture == null) {
            AppTestSupport.settle(300);
        } else {
            AppTestSupport.await(5000, picture::isFile);
        }
    }

    /** Taps the item with that title in an icon menu dialog. */
    private static void clickItem(Dialog dialog, int titleRes) {
        ListView list = (ListView) shadowOf((AlertDialog) dialog).getView();
        ListAdapter adapter = list.getAdapter();
        String title = dialog.getContext().getString(titleRes);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row instanceof TextView && title.contentEquals(((TextView) row).getText())) {
                list.performItemClick(row, i, adapter.getItemId(i));
                // lets the next frame lay out the dialog it opens
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }
}
