/*
 * Tests sharing recordings from the Files tab to Space through the upload queue, and the Space
 * list's row layout. Each test starts the local SpaceServer through SpaceTabTest's helpers, writes
 * MP3 or WAV files into the storage folder, opens the Files tab and shares rows through their item
 * menu, then counts the files that reach the server's folder for ann. Teardown waits for the queue
 * to go idle before stopping the server, so no upload is cut off mid-request. One test stops the
 * queue, hangs its connection and starts a new main screen to check that failed and unfinished
 * uploads are kept across a restart; another feeds saved tasks straight to the queue and reads the
 * adapter's rows.
 */
package fox.voice.audiorecorder;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnotec.space.client.SpaceAudio;
import com.velnotec.space.client.UploadStatusListener;
import com.velnotec.space.client.UploadTask;
import com.velnotec.space.client.UploadingQueue;
import com.velnotec.space.client.utils.JSONUtils;

import fox.midi.utils.MP3File;
import fox.midi.utils.WaveFile;
import fox.voice.audiorecorder.callback.FacebookBridgeActivity;
import fox.voice.data.adapter.SpaceItemListAdapter;
import fox.voice.utils.Constants;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import spaceserver.SpaceServer;

import static fox.voice.audiorecorder.SpaceTabTest.chooseMenu;
import static fox.voice.audiorecorder.SpaceTabTest.signIn;
import static fox.voice.audiorecorder.SpaceTabTest.signInOnSpaceTab;
import static fox.voice.audiorecorder.SpaceTabTest.startMain;
import static fox.voice.audiorecorder.SpaceTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17, the upload queue's failures and restarts, and the Space list's row layout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SpaceUploadTest {
    private SpaceServer server;
    private File data;

    @Before
    public void startSpace() throws Exception {
        data = Files.createTempDirectory("space").toFile();
        server = SpaceTabTest.startSpace(data);
    }

    @After
    public void stopSpace() throws Exception {
        // Without this wait the server could stop under a running upload.
        AppTestSupport.await(10000, () -> !UploadingQueue.getInstance().isRunning());
        SpaceTabTest.stopSpace(server);
    }

    /** One second of 44.1 kHz mono silence, encoded by the app's LAME binding, in the storage folder. */
    private static File writeMp3(String name) {
        File file = new File(Constants.STORAGE_FOLDER_FILE, name);
        // Written with the app's own encoder, so the file is a real MP3 that the share checks
        // accept.
        MP3File mp3 = new MP3File(44100, 1, 2, 128, 1f, file.getAbsolutePath());
        mp3.writeData(new byte[88200], 88200);
        mp3.end();
        return file;
    }

    /** Opens the Files tab; its list reloads a second later. */
    private static ListView openFiles(MainActivity activity, int rows) throws Exception {
        SpaceTabTest.selectTab(activity, 1);
        // Moves the main looper's clock a second forward, so the Files list's delayed reload runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ListView files = (ListView) activity.findViewById(R.id.fileList);
        // Waits for the expected number of laid-out rows, since the reload finishes off the main
        // thread.
        AppTestSupport.await(10000, () -> files.getChildCount() == rows);
        return files;
    }

    private static void spaceShare(MainActivity activity, ListView files, int row) throws Exception {
        files.getChildAt(row).findViewById(R.id.optionButton).performClick();
        chooseMenu(activity, R.string.menu_space_share);
        // Time is let pass so the share's checks, toast and any queued upload can start.
        AppTestSupport.settle(100);
    }

    private static int uploads(File data) {
        // locked and quota are control files the tests put in the user's folder; only the rest
        // count as uploads, and a missing folder counts as none.
        String[] names = new File(data, "ann").list((dir, name) -> !name.equals("locked") && !name.equals("quota"));
        return names == null ? 0 : names.length;
    }

    @Test
    public void sharedMp3IsQueuedUploadedWithProgressAndListed() throws Exception {
        ActivityController<MainActivity> main = startMain(true);
        // turned once; the first screen's toasts go with it
        main.recreate();
        MainActivity activity = main.get();
        ListView space = signInOnSpaceTab(main);
        long[] progress = new long[2];
        // Keeps the last progress reported, to check the transfer ran to its total.
        UploadingQueue.getInstance().addListener(new UploadStatusListener() {
            public void transfering(UploadTask task, File audio, long done, long total) {
                progress[0] = done;
                progress[1] = total;
            }
            public void transferStarted(UploadTask task, File audio) { }
            public void transferFinished(UploadTask task, File audio, JSONObject result) { }
            public void transferError(UploadTask task, File audio, Throwable ex) { }
            public void itemAppend(UploadTask task, int pos, File audio) { }
            public void allItemProcessed() { }
        });
        File mp3 = writeMp3("a.mp3");

        ListView files = openFiles(activity, 1);
        // Reset so that the toast count below starts from the share.
        ShadowToast.reset();
        spaceShare(activity, files, 0);
        // Done when the server has one file, the Space list has the player row and a.mp3, and the
        // queue has stopped.
        AppTestSupport.await(10000, () -> uploads(data) == 1 && space.getAdapter().getCount() == 2 && !UploadingQueue.getInstance().isRunning());
        AppTestSupport.idle();
        assertTrue(ShadowToast.showedToast("Added to the upload queue: a.mp3"));
        // added, then the queue emptied
        assertEquals(2, ShadowToast.shownToastCount());
        // Last progress equals its total, and the total is larger than the MP3 itself.
        assertTrue(progress[0] == progress[1] && progress[1] > mp3.length());
        SpaceTabTest.selectTab(activity, 2);
        // listed from the upload's answer, with the name and length the app sent
        View row = space.getChildAt(1);
        assertEquals("a.mp3", text(row, R.id.fileNameText));
        // One second of audio shows as 00:01, and the quota used equals the file's size.
        assertEquals("00:01", text(row, R.id.lengthText));
        assertEquals("(" + mp3.length() + "/52428800)", text(activity, R.id.quotaText));
    }

    @Test
    public void wavLargeAndDisabledAreRefused() throws Exception {
        ActivityController<MainActivity> main = startMain(true);
        MainActivity activity = main.get();
        // A WAV file, one of three in the Files list with the two MP3s.
        WaveFile wav = new WaveFile(new File(Constants.STORAGE_FOLDER_FILE, "c.wav"), 8000, 1, 2);
        wav.start();
        wav.writeData(new byte[1600], 1600);
        wav.end();
        try (RandomAccessFile big = new RandomAccessFile(writeMp3("b.mp3"), "rw")) {
            // Grows b.mp3 to one byte over 30 MiB.
            big.setLength(30L * 1024 * 1024 + 1);
        }
        writeMp3("a.mp3");
        ListView files = openFiles(activity, 3);
        spaceShare(activity, files, 1);
        // The asserts tie row 1 to the size refusal and row 2 to the MP3-only refusal.
        assertEquals(activity.getString(R.string.space_size_limited), ShadowToast.getTextOfLatestToast());
        spaceShare(activity, files, 2);
        assertEquals(activity.getString(R.string.space_mp3_limited), ShadowToast.getTextOfLatestToast());

        // With Space support off, even an allowed MP3 is refused with the not-enabled toast.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("setting_space_support", false).commit();
        main.pause().resume();
        spaceShare(activity, files, 0);
        assertEquals(activity.getString(R.string.space_toast_not_enabled), ShadowToast.getTextOfLatestToast());
        // Nothing is queued and nothing reaches the server.
        assertEquals(0, UploadingQueue.getInstance().getPendingSize() + uploads(data));
    }

    @Test
    public void signedOutShareSignsInFirstThenUploadsOnce() throws Exception {
        ActivityController<MainActivity> main = startMain(true);
        MainActivity activity = main.get();
        writeMp3("a.mp3");
        writeMp3("b.mp3");
        ListView files = openFiles(activity, 2);
        // the sign-in for a.mp3 is left; b.mp3 is shared and signed in for
        spaceShare(activity, files, 0);
        // The sign-in started for a.mp3 is taken from the recorded intents and never run, so a.mp3
        // is never uploaded.
        shadowOf(activity).getNextStartedActivity();
        spaceShare(activity, files, 1);
        signIn(main);
        // Only b.mp3 is uploaded after the sign-in that its share started.
        AppTestSupport.await(10000, () -> uploads(data) == 1);
        assertTrue(ShadowToast.showedToast("Added to the upload queue: b.mp3"));

        // signing out and in again on the Space tab uploads nothing more
        SpaceTabTest.selectTab(activity, 2);
        activity.findViewById(R.id.logoutBtn).performClick();
        Robolectric.buildActivity(FacebookBridgeActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        activity.findViewById(R.id.loginBtn).performClick();
        signIn(main);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.itemList).getVisibility());
        AppTestSupport.await(10000, () -> !UploadingQueue.getInstance().isRunning());
        // Signing in again uploads nothing more: still one file on the server.
        assertEquals(1, uploads(data));
    }

    @Test
    public void failedAndUnfinishedUploadsSurviveARestart() throws Exception {
        ActivityController<MainActivity> main = startMain(true);
        MainActivity activity = main.get();
        signInOnSpaceTab(main);
        writeMp3("a.mp3");
        writeMp3("b.mp3");
        writeMp3("c.mp3");
        new File(data, "ann").mkdirs();
        // A locked account makes a.mp3's upload fail.
        new File(data, "ann/locked").createNewFile();
        ListView files = openFiles(activity, 3);
        spaceShare(activity, files, 0);
        AppTestSupport.await(10000, () -> UploadingQueue.getInstance().getFailedTaskSize() == 1);
        // With the server down, b.mp3 fails as well, giving two failed tasks.
        server.stop();
        spaceShare(activity, files, 1);
        AppTestSupport.await(10000, () -> UploadingQueue.getInstance().getFailedTaskSize() == 2);
        assertTrue(ShadowToast.showedToast("Upload failed: a.mp3"));
        assertTrue(ShadowToast.showedToast("Upload failed: b.mp3"));

        // the app dies while c.mp3 is being sent to a service that does not answer, its queue
        // stopped, started again and waited for meanwhile
        UploadingQueue dying = UploadingQueue.getInstance();
        // The old queue is kept so it can be checked after the restart; waitFor is called on its
        // own thread because it blocks.
        Thread waiting = new Thread(dying::waitFor);
        // The socket accepts connections but never answers, so c.mp3's upload hangs while the
        // queue runs.
        try (ServerSocket hung = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("http.proxyPort", "" + hung.getLocalPort());
            spaceShare(activity, files, 2);
            AppTestSupport.await(10000, dying::isRunning);
            // The queue is stopped and started again while the upload hangs, then the screen is
            // destroyed, as when the app dies.
            dying.stop();
            dying.checkAndStart();
            waiting.start();
            main.pause().stop().destroy();
            // startSpace also clears the queue singleton, so the new main screen gets a new queue;
            // the account is unlocked for it.
            server = SpaceTabTest.startSpace(data);
            new File(data, "ann/locked").delete();
            main = startMain(true);
        }
        // one worker tried c.mp3, once, and let the waiting end
        waiting.join(10000);
        AppTestSupport.settle(200);
        // The old queue ends with three failed tasks: a.mp3, b.mp3 and c.mp3.
        assertEquals(3, dying.getFailedTaskSize());
        // c.mp3 is sent again, and the failed ones are listed under their header, with retry and delete
        MainActivity again = main.get();
        ListView list = signInOnSpaceTab(main);
        // Four rows: the player row, c.mp3 uploaded again by the new queue, and the failed a.mp3
        // and b.mp3.
        AppTestSupport.await(10000, () -> uploads(data) == 1 && list.getAdapter().getCount() == 4 && list.getChildCount() == 4);
        assertEquals("c.mp3", text(list.getChildAt(1), R.id.fileNameText));
        View failed = list.getChildAt(2);
        assertEquals(again.getString(R.string.space_list_header_upload_failed), text(failed, R.id.uploading_header));
        assertEquals("a.mp3", text(failed, R.id.fileNameText));
        assertEquals(again.getString(R.string.status_failed), text(failed, R.id.statusText));
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.deleteButton).getVisibility());

        list.getChildAt(3).findViewById(R.id.deleteButton).performClick();
        failed.findViewById(R.id.retryButton).performClick();
        // Deleting b.mp3 and retrying a.mp3 leaves three rows: the player row, a.mp3 and c.mp3,
        // with none failed.
        AppTestSupport.await(10000, () -> uploads(data) == 2 && list.getAdapter().getItem(2) instanceof SpaceAudio && list.getChildCount() == 3);
        assertEquals(0, UploadingQueue.getInstance().getFailedTaskSize());
        assertEquals("a.mp3", text(list.getChildAt(1), R.id.fileNameText));

        // With the quota file at 1000, sharing b.mp3 gets the out-of-quota toast.
        Files.write(new File(data, "ann/quota").toPath(), "1000".getBytes());
        spaceShare(again, openFiles(again, 3), 1);
        AppTestSupport.await(10000, () -> ShadowToast.showedToast(again.getString(R.string.space_error_out_of_quota)));
        // An out-of-quota refusal is not kept as a failed task.
        assertEquals(0, UploadingQueue.getInstance().getFailedTaskSize());
    }

    /** Each row as its kind (- no item, a audio, u pending, f failed) and its header id. */
    private static String rows(SpaceItemListAdapter adapter) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The header id follows each kind, so for example u1 is a pending row under header 1.
            b.append(item == null ? '-' : item instanceof SpaceAudio ? 'a' : ((UploadTask) item).failed ? 'f' : 'u')
                    .append(adapter.getHeaderId(i));
        }
        return b.toString();
    }

    private static String header(SpaceItemListAdapter adapter, int pos) {
        return text(adapter.getHeaderView(pos, null), R.id.uploading_header);
    }

    @Test
    public void spaceListRowsRunPlayerAudiosLoadingPendingFailed() throws Exception {
        for (int i = 0; i < 21; i++)
            SpaceTabTest.uploadElsewhere(data, String.format("rec%02d.mp3", i));
        File audio = new File(data, "a.mp3");
        audio.createNewFile();
        File list = new File(data, "list");
        // No queue storage is set, so loading these tasks into the queue does not write them
        // anywhere else.
        UploadingQueue.setQueueStorage(null);
        for (boolean failed : new boolean[] {false, true}) {
            UploadTask task = new UploadTask("local-ann", new JSONObject(), audio, "audio/mpeg", null);
            task.failed = failed;
            // The same file is overwritten each round, but it is loaded before the next write, so
            // each load reads one task.
            JSONUtils.saveJSONTo(new JSONArray().put(task.toJSON()), list);
            if (failed)
                UploadingQueue.getInstance().loadFailedQueue(list);
            else
                UploadingQueue.getInstance().loadUnprocessedQueue(list);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the context, user and two views are given; the other arguments are null.
        SpaceItemListAdapter adapter = new SpaceItemListAdapter(activity, "local-ann", null, new View(activity),
                new TextView(activity), null, null, null, null);

        // the first page is on its way
        assertEquals("-0u1f2", rows(adapter));
        assertEquals("Space audio", header(adapter, 0));
        assertEquals("Uploading", header(adapter, 1));
        assertEquals("Upload failed", header(adapter, 2));

        AppTestSupport.await(10000, () -> adapter.getCount() > 3);
        // After the first page: the player row, 20 audios, a loading row, then the pending and
        // failed rows.
        assertEquals("-0" + "a0".repeat(20) + "-0u1f2", rows(adapter));
        // the newest 20, by name
        assertEquals("rec01.mp3", ((SpaceAudio) adapter.getItem(1)).getFilename());
        // Position 22 is the pending row: 20 audios fill 1 to 20 and the loading row is at 21.
        assertEquals("Uploading", header(adapter, 22));

        // showing one of the last 5 audios asks for the last page
        adapter.getView(20, null, new ListView(activity));
        AppTestSupport.await(10000, () -> adapter.getItem(21) != null);
        // After the last page: 21 audios and no loading row, with rec00 now at position 1.
        assertEquals("-0" + "a0".repeat(21) + "u1f2", rows(adapter));
        assertEquals("rec00.mp3", ((SpaceAudio) adapter.getItem(1)).getFilename());
    }
}
