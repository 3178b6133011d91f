/*
 * Tests of MP3 recording that run one record helper under a forced Build.CPU_ABI and a chosen
 * audio-format preference, then read the file back with jaudiotagger. The helper records 3 buffers
 * around a pause; with comeBack it also closes the page and reopens it from the recording
 * notification. The ARMv7-A test checks the length stored in the metadata row. The other test
 * checks the PCM-to-MP3 progress dialog and that the hidden PCM file was removed. tearDown
 * restores the real ABI and clears the microphone source that RecordWavTest.installMic set.
 */
package fox.voice.audiorecorder;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import fox.voice.audiorecorder.service.RecorderService;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording with an MP3 format: LAME encodes while recording on ARMv7-A, else converts the PCM
 * afterwards. The microphone and the service steps are RecordWavTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordMp3Test {

    /**
     * Read when the test instance is built, before any test changes it, so tearDown can put the
     * real value back.
     */
    private final String abi = Build.CPU_ABI;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        // Without this, the forced ABI would stay in the static field for any later code that
        // reads Build.CPU_ABI.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
    }

    @Test
    public void encodesWhileRecordingOnArmV7a() throws Exception {
        File mp3 = record("armeabi-v7a", "MP3 44.1kHz 128kbps Stereo", false);
        // The stereo setting is expected to come back from the header as Joint Stereo.
        assertTagged(mp3, 44100, "Joint Stereo");
        // the 3 buffers fed while not paused: 3 x 22050 bytes at 44100 x 2 x 2 bytes a second
        assertEquals(0.375f, RecordWavTest.waitForRow(mp3).getLengthSec(), 0.001f);
    }

    @Test
    public void convertsPcmAfterRecordingOnOtherCpus() throws Exception {
        // the main screen is left with Back and brought again by the notification before the stop
        File mp3 = record("x86_64", "MP3 22.05kHz 64kbps Mono", true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        // the PCM file: the 3 buffers fed while not paused, each a quarter second (5512 samples)
        assertEquals(3 * 11024, ((ProgressDialog) dialog).getMax());
        assertEquals(3 * 11024, ((ProgressDialog) dialog).getProgress());
        assertFalse(dialog.isShowing());
        // The temporary PCM sits beside the MP3 as a hidden file named after it.
        assertFalse(new File(mp3.getParentFile(), "." + mp3.getName() + ".pcm").exists());
        assertTagged(mp3, 22050, "Mono");
    }

    /**
     * Records 2 buffers, pauses over 2, resumes for 1 more and stops; returns the file. With
     * comeBack, Back closes the main screen before the stop and the recording notification opens
     * a new one.
     */
    private File record(String cpuAbi, String format, boolean comeBack) throws Exception {
        // Set before the page is built and recording starts.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", cpuAbi);
        // commit writes synchronously, so the format and tag preferences are in place before
        // MainActivity is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setting_audio_setting", format)
                .putString("setting_audio_info_author", "Ann")
                .putString("setting_audio_info_album", "Lectures")
                .putString("setting_audio_info_comment", "from the hall")
                .commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        AppTestSupport.idle();
        RecordWavTest.installMic(8000);
        ServiceController<RecorderService> service = RecordWavTest.tapRecord(activity);
        RecordWavTest.feed(2);
        // The second button pauses here and resumes below, so only 2 + 1 of the 5 fed buffers are
        // recorded.
        activity.findViewById(R.id.secondButton).performClick();
        RecordWavTest.feed(2);
        activity.findViewById(R.id.secondButton).performClick();
        RecordWavTest.feed(1);
        if (comeBack) {
            activity.onBackPressed();
            // Takes the old page through the rest of its lifecycle, as the system would after
            // Back.
            main.pause().stop().destroy();
            // Lists RecorderService as running in the shadow ActivityManager, so the reopened page
            // finds the service still running.
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(activity, RecorderService.class);
            shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(Collections.singletonList(running));
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // The first posted notification is the recording one; the saved Intent behind its
            // content PendingIntent launches the new page.
            Notification shown = shadowOf(nm).getAllNotifications().get(0);
            activity = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
            AppTestSupport.idle();
        }
        // The stop is tapped on the reopened page, but it destroys the same service controller
        // that tapRecord started.
        return RecordWavTest.tapStop(activity, service);
    }

    private static void assertTagged(File mp3, int rate, String channels) throws Exception {
        AudioFile read = null;
        // the tags are written on a worker thread after the recording ends
        TagOptionSingleton.getInstance().setAndroid(true);
        // Polls up to 250 times, reading again until a tag with a non-empty artist appears; reads
        // that throw mid-write are ignored.
        for (int i = 0; i < 250 && (read == null || read.getTag() == null
                || read.getTag().getFirst(FieldKey.ARTIST).isEmpty()); i++) {
            AppTestSupport.settle(20);
            try {
                read = AudioFileIO.read(mp3);
            } catch (Exception stillBeingWritten) {
            }
        }
        assertEquals(rate, read.getAudioHeader().getSampleRateAsNumber());
        assertEquals(channels, read.getAudioHeader().getChannels());
        Tag tag = read.getTag();
        assertEquals("Ann", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Lectures", tag.getFirst(FieldKey.ALBUM));
        // The title is the file name with ".mp3" removed.
        assertEquals(mp3.getName().replace(".mp3", ""), tag.getFirst(FieldKey.TITLE));
        // The year is the current calendar year at the time of the check.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), tag.getFirst(FieldKey.YEAR));
        assertEquals("from the hall", tag.getFirst(FieldKey.COMMENT));
    }
}
