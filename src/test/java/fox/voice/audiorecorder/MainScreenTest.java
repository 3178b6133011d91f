package fox.voice.audiorecorder;

import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

import fox.voice.audiorecorder.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithTabsAndSettingsItem() {
        MainActivity activity = AppTestSupport.startMain();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Recorder", bar.getTabAt(0).getText());
        assertEquals("Files", bar.getTabAt(1).getText());

        AppTestSupport.selectMenuItem(activity, R.string.setting_menu_label);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
