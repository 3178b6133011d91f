/*
 * Tests for the Files tab. One-second WAV and MP3 recordings are written into the storage folder,
 * and the tab is opened. The tests then check each row's text, format icon and attached picture,
 * and that tapping a row plays the file, the action button stops it, and the option button or a
 * long press opens the file menu. A second test checks how AudioUtils.getAudioSetting turns a
 * file's extension and header into a catalogued or newly built AudioSetting. The static writers
 * and tab steps at the end are called from other test classes as well.
 */
package fox.voice.audiorecorder;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import fox.midi.utils.MP3File;
import fox.midi.utils.WaveFile;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.AudioSetting;
import fox.voice.utils.AudioUtils;
import fox.voice.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12 and AudioUtils.getAudioSetting; its steps serve the other Files-tab tests too. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FileListTest {

    /**
     * One WAV and one MP3 with a picture go through listing, playback, the menu and a refresh
     * after a file is deleted outside the app.
     */
    @Test
    public void listsRecordingsPlaysThemAndOpensTheFileMenu() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        // 8000 Hz × 2 bytes × 1 channel gives 16000 sample bytes, which is one second ("Length:
        // 00:01"). With a 44-byte header the file is 16044 bytes, and 16044/1024 ≈ 15.67 is shown
        // as "15.7KB".
        File wav = writeWave(Constants.STORAGE_FOLDER_FILE, "b.wav", 8000, 2);
        // The file is backdated by three days plus one minute so its age is clearly past the
        // three-day mark and reads "3 days ago".
        wav.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 60000);
        File mp3 = writeMp3(new File(Constants.STORAGE_FOLDER_FILE, "a.mp3"));
        // The picture is written where AudioPhotoDAO expects the MP3's photo. Its odd width of 21
        // lets the check below recognise it once it has loaded.
        writeJpeg(AudioPhotoDAO.prepareAudioFile(mp3), 21, 13);

        // The list should hold two rows, with the MP3 in the first row.
        ListView list = openFiles(activity, 2);
        View mp3Row = list.getChildAt(0);
        View wavRow = list.getChildAt(1);
        assertEquals("a.mp3", text(mp3Row, R.id.fileNameText));
        assertEquals("b.wav", text(wavRow, R.id.fileNameText));
        assertEquals("Length: 00:01, 3 days ago", text(wavRow, R.id.settingText));
        assertEquals("15.7KB", text(wavRow, R.id.fileSizeText));
        assertEquals(R.drawable.format_mp3, iconOf(mp3Row));
        assertEquals(R.drawable.format_wave, iconOf(wavRow));
        ImageView picture = (ImageView) mp3Row.findViewById(R.id.fileImage);
        // The picture is loaded off the main thread, so the test waits until the row's drawable is
        // a bitmap of width 21.
        AppTestSupport.await(10000, () -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 21);

        // a tap plays the row with the player of its format: the WAV through an AudioTrack ...
        int[] trackBytes = {0};
        // Every buffer written to any AudioTrack is added to the count. 16000 is exactly the WAV's
        // sample data, so the wait ends only when the whole file has been played.
        ShadowAudioTrack.addAudioDataListener((track, buffer, format) -> trackBytes[0] += buffer.length);
        List<MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created is recorded, so an empty list after the WAV tap proves that no
        // MediaPlayer was used for it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        wavRow.performClick();
        AppTestSupport.await(10000, () -> trackBytes[0] == 16000);
        assertTrue(players.isEmpty());
        // ... the MP3 through a MediaPlayer, stopped with the action button
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        mp3Row.performClick();
        AppTestSupport.await(10000, () -> players.size() == 1 && players.get(0).isPlaying());
        ((View) list.getParent()).findViewById(R.id.actionImage).performClick();
        assertFalse(players.get(0).isPlaying());

        // the option button and a long press open the file menu
        mp3Row.findViewById(R.id.optionButton).performClick();
        // The menu is recognised by its title.
        assertEquals(activity.getString(R.string.menu_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        ShadowDialog.getLatestDialog().dismiss();
        // performLongClick returns true only when the long press was handled.
        assertTrue(wavRow.performLongClick());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // a file removed elsewhere is gone on the next visit
        assertTrue(wav.delete());
        // Selecting the Recorder tab first makes openFiles a fresh visit, which reloads the list
        // from disk.
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
        assertEquals("a.mp3", text(openFiles(activity, 1).getChildAt(0), R.id.fileNameText));
    }

    @Test
    public void formatComesFromTheHeaderOfWavAndMp3Files() throws Exception {
        // The cache dir is used so these files do not show up in the storage folder.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // loadProbing fills the supported catalogue, which getSupportedAudioSetting searches by
        // name.
        AudioSetting.loadProbing(RuntimeEnvironment.getApplication());
        AudioSetting wav8k = AudioSetting.getSupportedAudioSetting("WAV 8kHz Mono");
        // A catalogued match returns the very same instance, and an upper-case extension is
        // accepted too.
        assertSame(wav8k, AudioUtils.getAudioSetting(writeWave(dir, "a.wav", 8000, 2)));
        assertSame(wav8k, AudioUtils.getAudioSetting(writeWave(dir, "B.WAV", 8000, 2)));
        // outside the catalogue: built from the header, buffers sized
        AudioSetting other = AudioUtils.getAudioSetting(writeWave(dir, "c.wav", 11025, 2));
        assertEquals("WAV 11.025kHz Mono", other.toString());
        assertTrue(other.inBufferSize > 0);
        // a catalogued name with another sample width
        AudioSetting eightBit = AudioUtils.getAudioSetting(writeWave(dir, "d.wav", 8000, 1));
        assertNotSame(wav8k, eightBit);
        assertEquals(8000, eightBit.getFileBytePerSecond());

        // writeMp3 encodes 44100 Hz mono at 128 kbps, which matches this catalogued name.
        assertSame(AudioSetting.getSupportedAudioSetting("MP3 44.1kHz 128kbps Mono"),
                AudioUtils.getAudioSetting(writeMp3(new File(dir, "a.mp3"))));
        // not audio, or another extension
        File broken = new File(dir, "broken.mp3");
        // JPEG bytes saved under an .mp3 name yield no setting.
        writeJpeg(broken, 8, 8);
        assertNull(AudioUtils.getAudioSetting(broken));
        File ogg = new File(dir, "a.ogg");
        // A valid MP3 under the .ogg extension also yields null, so the extension is checked and
        // not only the content.
        assertTrue(new File(dir, "a.mp3").renameTo(ogg));
        assertNull(AudioUtils.getAudioSetting(ogg));
    }

    /** One second of mono silence, written by the app's WaveFile. */
    static File writeWave(File dir, String name, int rate, int bytesPerSample) throws Exception {
        // The file is written in the order start, writeData, end, and its path is taken from the
        // WaveFile afterwards.
        WaveFile wave = new WaveFile(new File(dir, name), rate, 1, bytesPerSample);
        wave.start();
        // The zeroed buffer holds one second of silence, rate × bytesPerSample bytes for one
        // channel.
        byte[] data = new byte[rate * bytesPerSample];
        wave.writeData(data, data.length);
        wave.end();
        return wave.getWaveFile();
    }

    /** One second of 44.1 kHz mono silence encoded by LAME at 128 kbps. */
    static File writeMp3(File file) {
        MP3File mp3 = new MP3File(44100, 1, 2, 128, 1f, file.getAbsolutePath());
        // 88200 = 44100 samples × 2 bytes, one second of mono input.
        byte[] data = new byte[88200];
        mp3.writeData(data, data.length);
        mp3.end();
        return file;
    }

    static void writeJpeg(File image, int width, int height) throws Exception {
        // Parent folders are created because a picture path may point into a folder that does not
        // exist yet.
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank ARGB bitmap is saved as a quality-90 JPEG, so only its width and height can
            // identify it later.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Selects the Files tab as the user does; the page reloads its list a second later. */
    static ListView openFiles(MainActivity activity, int rows) throws Exception {
        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        // One second of main looper time lets the delayed reload of the page run before rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return waitForRows(activity, rows);
    }

    static ListView waitForRows(MainActivity activity, int rows) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.fileList);
        // The test waits up to 10000 for the exact row count, so surplus rows keep it waiting just
        // as missing ones do.
        AppTestSupport.await(10000, () -> list.getChildCount() == rows);
        return list;
    }

    /** Runs the main looper until the work the app started in the background shows (bounded). */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The format icon is the left compound drawable of the name text, identified by the resource
     * it was created from.
     */
    private static int iconOf(View row) {
        return shadowOf(((TextView) row.findViewById(R.id.fileNameText)).getCompoundDrawables()[0]).getCreatedFromResId();
    }
}
