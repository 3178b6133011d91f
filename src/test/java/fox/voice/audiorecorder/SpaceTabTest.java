/*
 * Tests the Space tab end to end against a SpaceServer started on a free local port and reached
 * through the HTTP proxy system properties. Both setup and teardown reset static state: the
 * Facebook session, the cached sign-in data, the Space flag and the upload queue singleton. Static
 * helpers start the main screen with or without Space support, select tabs, run the sign-in
 * activity the app launched, pick entries from the app's item menus and upload files straight
 * through the client library, and SpaceUploadTest reuses them. The tests cover the licence dialog,
 * paged listing, playback, sharing, deleting, signing out, offline retry and a locked account.
 */
package fox.voice.audiorecorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.Session;
import com.velnotec.space.client.SpaceAudio;
import com.velnotec.space.client.SpaceHelper;
import com.velnotec.space.client.UploadingQueue;

import fox.voice.audiorecorder.callback.FacebookBridgeActivity;
import fox.voice.audiorecorder.settings.SettingsActivity;
import fox.voice.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import spaceserver.SpaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16; its steps (the Space stand-in, signing in, menus) serve the other Space tests. */
@RunWith(RobolectricTestRunner.class)
public class SpaceTabTest {
    /**
     * The running server; teardown stops it, so each test gets its own.
     */
    private SpaceServer server;
    /**
     * Temporary folder the server keeps its uploads in; each user's files go in a subfolder named
     * after the user, such as ann.
     */
    private File data;

    @Before
    public void startSpace() throws Exception {
        // A new temporary folder per test, so no uploads carry over between tests.
        data = Files.createTempDirectory("space").toFile();
        server = startSpace(data);
    }

    @After
    public void stopSpace() throws Exception {
        stopSpace(server);
    }

    /** The stand-in, reached through the proxy, and a fresh process. */
    static SpaceServer startSpace(File data) throws Exception {
        // Port 0 lets the server take any free port; the proxy port below is then set to the one
        // it got.
        SpaceServer server = SpaceServer.start(0, data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        System.setProperty("space.user", "ann");
        // Static state left by an earlier test would otherwise show through, such as a signed-in
        // session or a queue instance.
        freshProcess();
        return server;
    }

    /** Nobody signed in, Space off, no upload queue. */
    private static void freshProcess() throws Exception {
        // Both the session and the bridge's cached data are cleared, so the app starts signed out.
        Session.setActiveSession(null);
        FacebookBridgeActivity.cachedData = null;
        Constants.SPACE_ENABLED = false;
        newProcess();
    }

    static void stopSpace(SpaceServer server) throws Exception {
        // The server is stopped before the properties are cleared and the state reset, the same
        // reset startSpace ran.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("space.user");
        freshProcess();
    }

    /** What a restart leaves of the upload queue: only its files. */
    static void newProcess() throws Exception {
        // The singleton lives in a private static field, reached by reflection.
        Field instance = UploadingQueue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the field null, the next UploadingQueue.getInstance() builds a new queue, much as a
        // new process would.
        instance.set(null, null);
    }

    /** Starts the app, with Space support on and its licence accepted earlier when spaceOn. */
    static ActivityController<MainActivity> startMain(boolean spaceOn) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so MainActivity sees the setting when it is built just below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_space_support", spaceOn).commit();
        if (spaceOn)
            new File(app.getFilesDir(), "space.agreement").createNewFile();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work the main screen posted while starting, so tabs and toasts are in place on
        // return.
        AppTestSupport.idle();
        return main;
    }

    static void selectTab(MainActivity activity, int pos) throws Exception {
        ActionBar bar = activity.getSupportActionBar();
        // Tab positions: 1 is the Files tab and 2 the Space tab once Space support is on.
        bar.selectTab(bar.getTabAt(pos));
        // The tab switch loads data off the main thread, so time is let pass instead of only
        // idling.
        AppTestSupport.settle(100);
    }

    /** The sign-in the app started runs (FacebookBridgeActivity) and the user is back on the main screen. */
    static void signIn(ActivityController<MainActivity> main) throws Exception {
        // The app started the sign-in activity for a result; building it from that recorded intent
        // runs the sign-in it asked for.
        Robolectric.buildActivity(FacebookBridgeActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        AppTestSupport.settle(100);
        // Pausing and resuming the main screen is what the return from sign-in looks like, and the
        // screen picks up the new session there.
        main.pause().resume();
        AppTestSupport.settle(100);
    }

    /** The Space tab's list once signed in there. */
    static ListView signInOnSpaceTab(ActivityController<MainActivity> main) throws Exception {
        // Position 2 is the Space tab; its login button starts the sign-in that signIn then runs.
        selectTab(main.get(), 2);
        main.get().findViewById(R.id.loginBtn).performClick();
        signIn(main);
        ListView list = (ListView) main.get().findViewById(R.id.itemList);
        // The list is ready once it has an adapter and the quota line has been filled from the
        // server.
        AppTestSupport.await(10000, () -> list.getAdapter() != null && text(main.get(), R.id.quotaText).length() > 0);
        return list;
    }

    /** Lets time pass (main looper's clock too, so frames come) until the app shows done; fails after 10 s. */
    /** Picks the entry with that title in the item menu the app shows. */
    static void chooseMenu(Activity activity, int titleRes) {
        // The item menu is a dialog whose custom view holds the entries' ListView as its first
        // child.
        ListView items = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        for (int i = 0; i < items.getCount(); i++) {
            View v = items.getAdapter().getView(i, null, items);
            // Each row is rendered through the adapter and its text compared with the entry's
            // title; no match fails with the entry's name.
            if (v instanceof TextView && activity.getString(titleRes).contentEquals(((TextView) v).getText())) {
                items.performItemClick(v, i, items.getItemIdAtPosition(i));
                AppTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(titleRes));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** An upload of 1000 bytes of 2.5 s made elsewhere, through the app's client. */
    static void uploadElsewhere(File data, String name) throws Exception {
        uploadElsewhere(data, name, null);
    }

    static void uploadElsewhere(File data, String name, File cover) throws Exception {
        File f = new File(data, name);
        // 1000 zero bytes, so each upload adds 1000 to the quota shown, for example 25 uploads
        // show 25000.
        Files.write(f.toPath(), new byte[1000]);
        // The upload runs in the calling thread as user local-ann, sending the given JSON as the
        // metadata with an optional cover and an empty progress callback.
        SpaceHelper.uploadAudio("local-ann", new JSONObject("{\"length\":2.5}"), f, "audio/mpeg", cover, (done, total) -> { });
        f.delete();
    }

    private static void clickSpaceSetting() {
        // A fresh settings screen is built; clicking the checkbox preference flips
        // setting_space_support, which the main screen applies when it next resumes.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        screen.findPreference("setting_space_support").performClick(screen);
    }

    private static View row(ListView list, int pos) {
        // getChildAt counts only the rows laid out on screen, so the adapter position is shifted
        // by the first visible one.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** The second page comes once the end of the first shows. */
    private static void scrollForSecondPage(ListView list) throws Exception {
        // 22 is the player row, the first 20 audios and the row shown while more are coming; with
        // 25 audios, 26 is the player row and all 25.
        AppTestSupport.await(10000, () -> list.getAdapter().getCount() == 22);
        // Selecting row 20 brings the end of the first page into view, which asks for the next
        // page.
        list.setSelection(20);
        AppTestSupport.await(10000, () -> list.getAdapter().getCount() == 26);
        // Back to the top, so positions 0 and 1 are laid-out children for row().
        list.setSelection(0);
        AppTestSupport.idle();
    }

    @Test
    public void enablesSignsInListsPlaysSharesDeletesAndSignsOut() throws Exception {
        File cover = new File(data, "cover.jpg");
        // An 8 by 8 JPEG, used as the cover of rec01 only.
        try (OutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // 25 uploads give two pages, 20 and 5.
        for (int i = 0; i < 25; i++)
            uploadElsewhere(data, String.format("rec%02d.mp3", i), i == 1 ? cover : null);
        ActivityController<MainActivity> main = startMain(false);
        MainActivity activity = main.get();

        // Space is turned on through the settings; the main screen shows the licence dialog when
        // it resumes, and the positive button accepts it.
        clickSpaceSetting();
        main.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals("Space", activity.getSupportActionBar().getTabAt(2).getText());
        // Accepting writes the agreement file that startMain(true) creates by hand.
        assertTrue(new File(activity.getFilesDir(), "space.agreement").exists());

        ListView list = signInOnSpaceTab(main);
        assertEquals("ann", text(activity, R.id.userNameText));
        // the player row, then both pages (20 + 5) by file name
        scrollForSecondPage(list);
        // 25 uploads of 1000 bytes each give 25000 used.
        assertEquals("(25000/52428800)", text(activity, R.id.quotaText));
        SpaceAudio first = (SpaceAudio) list.getAdapter().getItem(1);
        assertEquals("rec00.mp3", first.getFilename());
        assertEquals("rec24.mp3", ((SpaceAudio) list.getAdapter().getItem(25)).getFilename());

        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, in order, so each stream's player can be
        // checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Without media info for the URL the shadow player cannot prepare; 2500 ms matches the 2.5
        // s length sent with the upload.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getMP3Url()), new ShadowMediaPlayer.MediaInfo(2500, 0));
        list.performItemClick(row(list, 1), 1, 1);
        AppTestSupport.await(10000, () -> !players.isEmpty() && players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(first.getMP3Url()), shadowOf(players.get(0)).getDataSource());
        // The player row at position 0 has its own action button, which pauses the stream.
        row(list, 0).findViewById(R.id.actionImage).performClick();
        assertFalse(players.get(0).isPlaying());

        row(list, 1).findViewById(R.id.optionButton).performClick();
        chooseMenu(activity, R.string.space_menu_share_url);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser; the wrapped send intent carries the audio's page URL as its
        // text.
        assertEquals(first.getUrl(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        row(list, 1).findViewById(R.id.optionButton).performClick();
        chooseMenu(activity, R.string.space_open_url);
        assertEquals(first.getUrl(), shadowOf(activity).getNextStartedActivity().getDataString());

        row(list, 1).findViewById(R.id.optionButton).performClick();
        chooseMenu(activity, R.string.menu_delete);
        // 26 rows before the delete, 25 after.
        AppTestSupport.await(10000, () -> list.getAdapter().getCount() == 25);
        assertEquals("rec01.mp3", text(row(list, 1), R.id.fileNameText));
        // rec01's cover shows in the row where rec00, which has none, hid the photo
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.filePhoto).getVisibility());
        // One upload fewer gives 24000, and 24 files remain in the server's folder for ann.
        assertEquals("(24000/52428800)", text(activity, R.id.quotaText));
        assertEquals(24, new File(data, "ann").list().length);

        uploadElsewhere(data, "zz.mp3");
        AppTestSupport.selectMenuItem(activity, R.string.space_menu_reload);
        scrollForSecondPage(list);
        // zz.mp3 comes last by name, after rec01 to rec24.
        assertEquals("zz.mp3", ((SpaceAudio) list.getAdapter().getItem(25)).getFilename());

        AppTestSupport.selectMenuItem(activity, R.string.space_space_mgmt);
        assertEquals("http://portal.example/ui/ui.user.mgmt.php", shadowOf(activity).getNextStartedActivity().getDataString());

        SpaceAudio second = (SpaceAudio) list.getAdapter().getItem(1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getMP3Url()), new ShadowMediaPlayer.MediaInfo(2500, 0));
        list.performItemClick(row(list, 1), 1, 1);
        // A second player is created for the new stream, and the list has two entries in it.
        AppTestSupport.await(10000, () -> players.size() == 2 && players.get(1).isPlaying());

        activity.findViewById(R.id.logoutBtn).performClick();
        // Sign-out goes through the same bridge activity, started from the intent the logout
        // button recorded.
        Robolectric.buildActivity(FacebookBridgeActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_notLogin).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(activity.getString(R.string.label_not_login), text(activity, R.id.userNameText));
        // The active session stays, but without an access token.
        assertNull(Session.getActiveSession().getAccessToken());
        // the stream still playing stops when the app is closed
        main.pause().stop().destroy();
        assertFalse(players.get(1).isPlaying());
    }

    @Test
    public void licenceCancelNextStartAndSwitchingOff() throws Exception {
        // Starts without the agreement file, so turning Space on brings up the licence dialog.
        ActivityController<MainActivity> main = startMain(false);
        clickSpaceSetting();
        main.pause().resume();
        // Neutral leaves the licence unanswered: Space is not added and the main screen keeps its
        // two tabs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        assertEquals(2, main.get().getSupportActionBar().getTabCount());
        // asked again on the next return, then kept
        main.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // A new MainActivity shows three tabs, so the acceptance was kept; two dialogs in all, one
        // per resume, prove the licence was not asked a third time.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, next.getSupportActionBar().getTabCount());
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // Clicking the setting again turns it off, and the next resume removes the tab and clears
        // the flag.
        clickSpaceSetting();
        main.pause().resume();
        assertEquals(2, main.get().getSupportActionBar().getTabCount());
        assertFalse(Constants.SPACE_ENABLED);
    }

    @Test
    public void offlineRetryFailedDeleteAndLockedUser() throws Exception {
        uploadElsewhere(data, "a.mp3");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app behave as offline; the network info is kept to bring
        // it back later.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> main = startMain(true);
        MainActivity activity = main.get();
        selectTab(activity, 2);
        // The Space tab shows its network error panel and a toast when opened offline.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelNetworkError).getVisibility());
        assertEquals(activity.getString(R.string.space_label_no_network), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnRetry).performClick();
        // Retrying while still offline leaves the panel up; with the network back, the retry hides
        // it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelNetworkError).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.panelNetworkError).getVisibility());

        ListView list = signInOnSpaceTab(main);
        // Two rows: the player row and a.mp3, with no loading row since all fits one page.
        AppTestSupport.await(10000, () -> list.getAdapter().getCount() == 2);
        // gone from the service meanwhile: the delete fails and the row stays
        Files.walk(data.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        row(list, 1).findViewById(R.id.optionButton).performClick();
        chooseMenu(activity, R.string.menu_delete);
        AppTestSupport.await(10000, () -> activity.getString(R.string.space_msg_audio_remove_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The row count stays at 2 after the failed delete.
        assertEquals(2, list.getAdapter().getCount());

        new File(data, "ann").mkdirs();
        // A locked file in the user's folder makes the server report the account as locked on the
        // next reload.
        new File(data, "ann/locked").createNewFile();
        AppTestSupport.selectMenuItem(activity, R.string.space_menu_reload);
        AppTestSupport.await(10000, () -> list.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ui_user_locked).getVisibility());
        assertEquals("(user locked)", text(activity, R.id.quotaText));
    }
}
