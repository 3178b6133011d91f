/*
 * Tests the main screen. On a first start the formats are probed and their names cached, the
 * screen has two tabs, and an ad appears after one second. The settings menu item launches
 * SettingsActivity. An unwritable storage path shows an error that leads to settings. Further
 * checks cover how cached format names are reused, skipped or discarded by
 * AudioSetting.loadProbing and by a new start.
 */
package fox.voice.audiorecorder;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import fox.voice.audiorecorder.settings.SettingsActivity;
import fox.voice.data.AudioSetting;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * This preference key holds the probed format names, each followed by a newline.
     */
    private static final String CACHE = "audio_setting_probing_cache";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void opensWithTabsAndSettingsItem() {
        MainActivity activity = AppTestSupport.startMain();
        // the first start probed the formats and cached their names
        assertEquals(11, AudioSetting.SUPPORTED_SETTINGS.length);
        assertTrue(prefs.getString(CACHE, "").startsWith("WAV 44.1kHz Mono\nWAV 44.1kHz Stereo\n"));
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Recorder", bar.getTabAt(0).getText());
        assertEquals("Files", bar.getTabAt(1).getText());
        View ad = activity.findViewById(R.id.adView);
        assertEquals(View.GONE, ad.getVisibility());
        // The ad view stays GONE until one second of main looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, ad.getVisibility());

        AppTestSupport.selectMenuItem(activity, R.string.setting_menu_label);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // a second start takes the formats from the cache
        prefs.edit().putString(CACHE, "WAV 8kHz Mono\n").commit();
        MainActivity again = AppTestSupport.startMain();
        assertEquals("WAV 8kHz Mono", ((TextView) again.findViewById(R.id.audioTypeTex)).getText().toString());
    }

    @Test
    public void unwritableStorageShowsErrorThenSettings() throws Exception {
        File blocker = File.createTempFile("blocker", ".txt");
        blocker.deleteOnExit();
        String path = new File(blocker, "rec").getPath();
        prefs.edit().putString("setting_storage_path", path).commit();
        MainActivity activity = AppTestSupport.startMain();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(path));
        // The neutral button opens settings and closes the main activity.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void probingCacheRules() {
        // a name the catalogue no longer has is skipped; cached formats get buffer sizes as probed ones do
        prefs.edit().putString(CACHE, "MP3 44.1kHz 128kbps Stereo\nWAV 48kHz Mono\n").commit();
        AudioSetting.loadProbing(RuntimeEnvironment.getApplication());
        assertEquals(1, AudioSetting.SUPPORTED_SETTINGS.length);
        AudioSetting mp3 = AudioSetting.getSupportedAudioSetting("MP3 44.1kHz 128kbps Stereo");
        // The buffer size is cleared on the object itself. After reloading, the same object must
        // have it again, so cached entries are refilled in place rather than replaced.
        mp3.inBufferSize = 0;
        AudioSetting.loadProbing(RuntimeEnvironment.getApplication());
        assertTrue(mp3.inBufferSize > 0);

        // a start with no usable format closes and forgets the cache, so the next start probes
        prefs.edit().putString(CACHE, "").commit();
        assertTrue(AppTestSupport.startMain().isFinishing());
        assertNull(prefs.getString(CACHE, null));
    }
}
