/*
 * Tests the home-screen widget: recording started and stopped by widget taps, recording started
 * inside the app, and an unusable storage folder. Robolectric runs no services on its own, so
 * runSystem acts for the system after every step that can start or stop one. It drains started and
 * stopped service intents, creates and destroys ServiceControllers held in services, and publishes
 * that map to ActivityManager as the running list. readyRecorderService registers the binder of
 * the next RecorderService before it exists, so a bind and a later start request reach one
 * instance.
 */
package fox.voice.audiorecorder;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotec.recorder.widget.RecorderWidgetProvider;
import com.velnotec.recorder.widget.WidgetService;

import fox.midi.utils.WaveFile;
import fox.voice.audiorecorder.service.RecorderService;
import fox.voice.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget, with the test playing the system's part for the app's services.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    private AppWidgetManager manager;
    private int widgetId;
    /**
     * Holds at most one controller per service class, and an entry exists only while that service
     * counts as running, which the tests check through containsKey and isEmpty.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every class created through runSystem, never cleared by destroy, so a test can prove a
     * service was never created even after the map has emptied again.
     */
    private final List<Class<?>> created = new ArrayList<>();
    /**
     * Built but not yet created; runSystem creates it on the first start request, and destroy
     * replaces it.
     */
    private ServiceController<RecorderService> nextRecorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This static field can keep a value set by another test; it is cleared so the folder
        // listed after recording is the one chosen during this test.
        Constants.STORAGE_FOLDER_FILE = null;
        // With this off, unbinding does not call onServiceDisconnected, matching a normal unbind
        // on a device.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        readyRecorderService();
        AppTestSupport.feedTone(440, 8000);
        manager = AppWidgetManager.getInstance(app);
    }

    @After
    public void tearDown() {
        // The audio source is shared state and would otherwise feed the next test.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void widgetRecordsAndStopsOnTap() throws Exception {
        // This setting shows in the widget's audioSetting text and is checked again in the written
        // file's sample rate and channel count.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("setting_audio_setting", "WAV 16kHz Mono").commit();
        addWidget();
        assertWidget(R.drawable.record_audio, "00:00:00");
        assertEquals("wav, WAV 16kHz Mono", text(R.id.audioSetting));

        tapWidget();
        // A status of 00:00:01 means at least one second has been recorded.
        waitFor(R.drawable.stop_audio, "00:00:01");
        assertTrue(services.containsKey(RecorderService.class));

        tapWidget();
        assertWidget(R.drawable.record_audio, "00:00:00");
        // Stopping ends every service, both the recorder and the widget's own.
        assertTrue(services.isEmpty());
        File[] files = Constants.STORAGE_FOLDER_FILE.listFiles();
        assertEquals(1, files.length);
        WaveFile wave = new WaveFile(files[0]);
        assertEquals(16000, wave.sampleRate);
        assertEquals(1, wave.channels);
        assertTrue(files[0].length() > 32000);

        // an idle recorder service restarted by the system (a new process) is bound on an update;
        // as on a device, binding the same connection again brings no new onServiceConnected
        RecorderService.tryingToClose = false;
        // The recorder destroyed above was replaced by a fresh nextRecorder, so this start creates
        // a new instance, as a new process would.
        app.startService(new Intent(app, RecorderService.class));
        runSystem();
        new RecorderWidgetProvider().onUpdate(app, manager, new int[] {widgetId});
        runSystem();
        // From here on, bindService to the recorder gets no connection, so the taps only work if
        // the binding made during the update is kept and reused.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RecorderService.class));
        tapWidget();
        waitFor(R.drawable.stop_audio, "00:00:01");
        tapWidget();
        assertTrue(services.isEmpty());
        // The second recording adds a second file next to the first.
        assertEquals(2, Constants.STORAGE_FOLDER_FILE.listFiles().length);
    }

    @Test
    public void widgetFollowsRecordingStartedInApp() throws Exception {
        addWidget();
        MainActivity activity = AppTestSupport.startMain();
        View record = activity.findViewById(R.id.actionImage);
        record.performClick();
        runSystem();
        waitFor(R.drawable.stop_audio, "00:00:01");
        // Recording started in the app brings the widget service up, and it keeps the widget's
        // face and time in step.
        assertTrue(services.containsKey(WidgetService.class));

        record.performClick();
        runSystem();
        assertWidget(R.drawable.record_audio, "00:00:00");
        assertFalse(services.containsKey(WidgetService.class));
    }

    @Test
    public void noUsableStorageFolder() throws Exception {
        addWidget();
        // a running widget service whose folder goes away (MainActivity finds it unusable)
        ServiceController<WidgetService> running = Robolectric.buildService(WidgetService.class).create();
        services.put(WidgetService.class, running);
        File notAFolder = new File(app.getFilesDir(), "file");
        // createNewFile returns true only if the name was free, so the path is a plain file and
        // not a folder.
        assertTrue(notAFolder.createNewFile());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("setting_storage_path", notAFolder.getPath()).commit();
        AppTestSupport.startMain();
        tapWidget();
        assertEquals(app.getString(R.string.sdcard_error_dialog_content), ShadowToast.getTextOfLatestToast());
        // The local controller still holds the instance after runSystem has removed it from
        // services, so its self-stop can still be checked.
        assertTrue(shadowOf(running.get()).isStoppedBySelf());

        // a new service cannot prepare the folder either: it stops, and nothing is recorded
        tapWidget();
        assertTrue(services.isEmpty());
        // The new widget service stops before any recorder start request, so the recorder was
        // never created.
        assertFalse(created.contains(RecorderService.class));
    }

    /** Adds a widget with the first layout the manifest's widget info names, as a launcher does. */
    private void addWidget() throws Exception {
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(
                new ComponentName(app, RecorderWidgetProvider.class), PackageManager.GET_META_DATA);
        XmlResourceParser info = receiver.loadXmlMetaData(app.getPackageManager(),
                AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips events up to the first start tag, the root element of the provider info, which
        // carries initialLayout.
        while (info.next() != XmlPullParser.START_TAG) {
        }
        // A missing attribute yields 0 here.
        int layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        widgetId = shadowOf(manager).createWidget(RecorderWidgetProvider.class, layout);
        // Any service the provider starts while the widget is created is handled here.
        runSystem();
    }

    /** Taps the record/stop image, which sends the widget's click PendingIntent. */
    private void tapWidget() {
        // getViewFor returns the widget's current views, so the tap reaches whatever click intent
        // the last update set.
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.actionImage).performClick();
        runSystem();
    }

    private String text(int id) {
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    private void assertWidget(int face, String status) {
        ImageView image = shadowOf(manager).getViewFor(widgetId).findViewById(R.id.actionImage);
        // The image is identified by the resource it was created from, not by comparing drawables.
        assertEquals(face, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(status, text(R.id.statusText));
    }

    private void waitFor(int face, String status) throws InterruptedException {
        // Polls for up to 250 rounds; on a timeout the loop just ends, and assertWidget then
        // reports the status it found.
        for (int i = 0; i < 250 && !status.equals(text(R.id.statusText)); i++) {
            AppTestSupport.settle(20);
        }
        assertWidget(face, status);
    }

    /** The next RecorderService instance, whose binder the system hands to whoever binds it. */
    private void readyRecorderService() {
        nextRecorder = Robolectric.buildService(RecorderService.class);
        // The binder is taken before the service is created and registered for bindService, so
        // whoever binds gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class),
                nextRecorder.get().onBind(null));
    }

    private static Class<?> serviceClass(Intent intent) {
        // Any component other than the recorder is taken as the widget service; no other services
        // are handled.
        return RecorderService.class.getName().equals(intent.getComponent().getClassName())
                ? RecorderService.class : WidgetService.class;
    }

    /**
     * Plays the system's part: creates and starts services on request (binding counts as a start
     * request here), destroys them when stopped, and lists the running ones for ActivityManager.
     */
    private void runSystem() {
        // Repeats until a round does nothing, because one service's start can queue another's. For
        // example, a tap starts the widget service in round one, its start request for the
        // recorder is handled in round two, and round three returns. Twenty busy rounds count as a
        // loop and fail.
        for (int round = 0; round < 20; round++) {
            AppTestSupport.idle();
            boolean acted = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                acted = true;
                Class<?> cls = serviceClass(intent);
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    // The recorder must come from nextRecorder so its instance matches the binder
                    // bindService already hands out.
                    controller = cls == RecorderService.class ? nextRecorder : Robolectric.buildService(WidgetService.class);
                    services.put(cls, controller);
                    created.add(cls);
                    controller.create();
                }
                // Every start request, first or repeated, reaches onStartCommand with flags 0 and
                // start id 1.
                controller.withIntent(intent).startCommand(0, 1);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                // A stop request for a service not in the map returns false and does not keep the
                // loop going.
                acted |= destroy(serviceClass(intent));
            }
            // The keys are copied because destroy removes entries while they are being walked.
            for (Class<?> cls : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                    acted |= destroy(cls);
                }
            }
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            for (Class<?> cls : services.keySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, cls);
                running.add(info);
            }
            // Published every round, even an idle one, so ActivityManager always lists exactly the
            // services in the map.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            if (!acted) {
                return;
            }
        }
        throw new AssertionError("services keep starting");
    }

    private boolean destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller == null) {
            return false;
        }
        controller.destroy();
        if (cls == RecorderService.class) {
            // A fresh instance is readied and its binder registered at once, so the next bind or
            // start gets a new recorder and not the destroyed one.
            readyRecorderService();
        }
        return true;
    }
}
