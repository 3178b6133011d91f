/*
 * Tests live monitoring. With the enable_live_recording preference on, the headset toggle is
 * hidden until a wired headset is present and the recording page is rebuilt. While monitoring is
 * on, every recorded byte is also written to an AudioTrack. The test compares the echoed bytes
 * with the sample data of the saved WAV.
 */
package fox.voice.audiorecorder;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LiveMonitoringTest {

    @Test
    public void toggleShowsOnlyWithHeadsetAndRecordingEchoesTheInput() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The preference is committed before the activity starts so that the page reads it on
        // creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_live_recording", true).commit();
        MainActivity activity = AppTestSupport.startMain();
        RecorderPageSteps.provideRecorderService();
        View toggle = activity.findViewById(R.id.headsetToggle);
        assertEquals(View.GONE, toggle.getVisibility());

        // headset plugged in, then a new recording page
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // The new-recording page is built after the headset is plugged in, and that is when the
        // toggle becomes visible.
        AppTestSupport.selectMenuItem(activity, R.string.new_audio);
        assertEquals(View.VISIBLE, toggle.getVisibility());

        final ByteArrayOutputStream echo = new ByteArrayOutputStream();
        // This collects every byte written to any AudioTrack, in order.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> echo.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        toggle.performClick();
        File file = RecorderPageSteps.record(activity, 300);
        // The listener is removed so that later writes cannot change the captured echo.
        ShadowAudioTrack.removeAudioDataListener(listener);

        byte[] wave = Files.readAllBytes(file.toPath());
        // The bytes after the 44-byte WAV header must equal the echoed bytes exactly: nothing
        // recorded goes unplayed and nothing extra is played.
        assertArrayEquals(Arrays.copyOfRange(wave, 44, wave.length), echo.toByteArray());
    }
}
