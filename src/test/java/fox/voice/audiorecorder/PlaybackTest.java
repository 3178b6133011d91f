/*
 * Robolectric tests of playback on the Recorder page, built on the helpers in AppTestSupport,
 * RecorderPageSteps and RecordWavTest. The first test records a 25-second WAV from the fed
 * microphone. It plays that WAV through a ShadowAudioTrack listener that copies each written chunk
 * and sleeps for as long as the chunk would play, so the seek bar moves in real time. It then
 * checks stopping, seeking near the end, and a track that throws. The second test picks an MP3
 * format in the settings dialog and plays the file through ShadowMediaPlayer with registered media
 * info. It then makes the player throw, so that the corrupt-file dialog deletes the file, its
 * picture and its metadata row.
 */
package fox.voice.audiorecorder;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import fox.voice.audiorecorder.service.RecorderService;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.AudioSetting;
import fox.voice.data.MetadataDAO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void playsTheWaveWithProgressStopAndSeek() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        // 25 s: 100 buffers of a quarter second
        RecordWavTest.installMic(8000);
        ServiceController<RecorderService> service = RecordWavTest.tapRecord(activity);
        // Each buffer is 22050 bytes, so 100 buffers make 2,205,000 data bytes behind the 44-byte
        // WAV header.
        RecordWavTest.feed(100);
        File file = RecordWavTest.tapStop(activity, service);
        RecordWavTest.waitForRow(file);
        byte[] wave = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // as on a device, a write blocks while its samples play (16-bit mono, 44.1 kHz)
        ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> {
            played.write(data, 0, data.length);
            // At 44100 samples of 2 bytes each, one second is 88200 bytes, so an 8820-byte write
            // sleeps 100 ms.
            RecorderPageSteps.pause(data.length * 1000L / 88200);
        };
        ShadowAudioTrack.addAudioDataListener(track);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        View button = activity.findViewById(R.id.actionImage);

        button.performClick();
        AppTestSupport.await(5000, () -> seekBar.getProgress() > 0);
        button.performClick();
        AppTestSupport.idle();
        assertEquals(R.drawable.play_audio_large, RecorderPageSteps.icon(activity, R.id.actionImage));
        // Fewer bytes than the file's data part were played, so the second click stopped playback
        // before the end.
        assertTrue(played.size() < wave.length - 44);

        // dragged to 24.5 s, it plays the last half second and rewinds
        played.reset();
        // Wrapping setProgress in start and stop tracking calls makes the page's listener see a
        // user drag, not a playback update.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(24500);
        drag.onStopTrackingTouch(seekBar);
        button.performClick();
        AppTestSupport.await(5000, () -> seekBar.getProgress() == 0
                && RecorderPageSteps.icon(activity, R.id.actionImage) == R.drawable.play_audio_large);
        // The listener is removed before comparing, so no further writes can change what was
        // collected.
        ShadowAudioTrack.removeAudioDataListener(track);
        // 44100 bytes is half a second at 88200 bytes a second, so playback must have begun
        // exactly at the seek point and run to the file's end.
        assertArrayEquals(Arrays.copyOfRange(wave, wave.length - 44100, wave.length), played.toByteArray());

        // the track fails while playing: the device-error toast and a new page, and the recording stays
        ShadowAudioTrack.OnAudioDataWrittenListener fault = (t, data, format) -> {
            // Throwing from the listener makes the track's write fail partway through playback.
            throw new IllegalStateException("device gone");
        };
        ShadowAudioTrack.addAudioDataListener(fault);
        button.performClick();
        AppTestSupport.await(5000, () -> activity.getString(R.string.device_error_message).equals(ShadowToast.getTextOfLatestToast())
                && RecorderPageSteps.icon(activity, R.id.actionImage) == R.drawable.record_audio_large);
        ShadowAudioTrack.removeAudioDataListener(fault);
        // The failure must leave the recorded file byte for byte as it was.
        assertArrayEquals(wave, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void playsMp3ThroughMediaPlayerAndOffersToDeleteACorruptOne() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        RecorderPageSteps.provideRecorderService();
        activity.findViewById(R.id.configButton).performClick();
        int mp3 = 0;
        // The index must match the order of the items in the format dialog; if no setting is MP3,
        // the loop runs off the array and throws.
        while (AudioSetting.SUPPORTED_SETTINGS[mp3].fileType != AudioSetting.FileType.MP3) {
            mp3++;
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mp3);
        File file = RecorderPageSteps.record(activity, 300);
        // the page's ID3 writer is done with the file
        AppTestSupport.await(10000, () -> {
            try {
                return new String(Files.readAllBytes(file.toPath()), 0, 3, "ISO-8859-1").equals("ID3");
            } catch (IOException e) {
                return false;
            }
        });
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        // The shadow player gets a duration equal to the seek bar's maximum and a preparation
        // delay of 0, so its position and the bar share one scale.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(seekBar.getMax(), 0));
        int half = seekBar.getMax() / 2;
        View button = activity.findViewById(R.id.actionImage);

        button.performClick();
        AppTestSupport.idle();
        // Advancing the main looper's clock by half the duration moves the shadow player to that
        // position; for example, a max of 8000 gives half = 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(half));
        AppTestSupport.await(5000, () -> seekBar.getProgress() == half);
        button.performClick();
        AppTestSupport.idle();
        assertEquals(R.drawable.play_audio_large, RecorderPageSteps.icon(activity, R.id.actionImage));

        // MediaPlayer cannot read it: OK deletes the file, its picture and its row
        File picture = AudioPhotoDAO.prepareAudioFile(file);
        picture.getParentFile().mkdirs();
        assertTrue(picture.createNewFile());
        // From now on, setting this file as the data source throws IOException, which sends the
        // next play click down the corrupt-file path.
        ShadowMediaPlayer.addException(source, new IOException("corrupt"));
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_title_file_corruptd), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(file.exists());
        assertFalse(picture.exists());
        assertNull(new MetadataDAO(activity).findMetaInfo(file.getAbsolutePath()));
    }
}
