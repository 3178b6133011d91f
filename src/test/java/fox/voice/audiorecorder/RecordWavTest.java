package fox.voice.audiorecorder;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import fox.voice.audiorecorder.service.RecorderService;
import fox.voice.device.DeviceListener;
import fox.voice.data.FileMetaInfo;
import fox.voice.data.MetadataDAO;
import fox.voice.utils.Constants;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording from the Recorder tab in the default format, WAV 44.1kHz mono (buffers of 22050
 * bytes), and the service's rules. The microphone hands out a buffer only when the test feeds one.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordWavTest {

    /** Buffers handed out, buffers allowed, and the served count the last empty read saw. */
    private static volatile long served, allowed, idleAt;

    /** Allowed reads get a whole buffer of a sine of that peak; others wait a moment and get nothing. */
    static void installMic(final int peak) {
        served = allowed = 0;
        idleAt = -1;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (served == allowed) {
                    idleAt = served;
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                    }
                    return 0;
                }
                ByteBuffer out = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < size / 2; i++) {
                    out.putShort((short) (peak * Math.sin(2 * Math.PI * i / 100)));
                }
                served++;
                return size;
            }
        });
    }

    /** Feeds n more buffers and waits until the recorder has taken them and asks for more. */
    static void feed(int n) throws InterruptedException {
        allowed += n;
        for (int i = 0; i < 500 && idleAt != allowed; i++) {
            AppTestSupport.settle(20);
        }
        assertEquals(allowed, idleAt);
        AppTestSupport.idle();
    }

    /** Taps the big button; as the system would, creates and starts RecorderService and binds the page to it. */
    static ServiceController<RecorderService> tapRecord(MainActivity activity) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecorderService.class), service.get().onBind(null));
        activity.findViewById(R.id.actionImage).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecorderService.class.getName(), started.getComponent().getClassName());
        service.create().startCommand(0, 1);
        return service;
    }

    /** Taps the big button to stop; when the page stops the service, destroys it. Returns the file. */
    static File tapStop(MainActivity activity, ServiceController<RecorderService> service) throws InterruptedException {
        activity.findViewById(R.id.actionImage).performClick();
        Intent stopped = null;
        for (int i = 0; i < 500 && stopped == null; i++) {
            AppTestSupport.settle(20);
            stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        }
        assertNotNull(stopped);
        service.destroy();
        return new File(Constants.STORAGE_FOLDER_FILE, text(activity, R.id.fileNameText));
    }

    static FileMetaInfo waitForRow(File file) throws InterruptedException {
        FileMetaInfo meta = null;
        for (int i = 0; i < 250 && meta == null; i++) {
            AppTestSupport.settle(20);
            meta = new MetadataDAO(RuntimeEnvironment.getApplication()).findMetaInfo(file.getAbsolutePath());
        }
        assertNotNull(meta);
        return meta;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        RecorderService.tryingToClose = false;
    }

    @Test
    public void recordsPausesAndStopsToWav() throws Exception {
        // an idle recorder service the system restarted: the page binds it on resume and, as on a
        // device, binding the same connection again brings no new onServiceConnected
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RecorderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(running.service, service.get().onBind(null));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        MainActivity activity = AppTestSupport.startMain();
        shadowOf(app).declareComponentUnbindable(running.service);
        installMic(8000);
        activity.findViewById(R.id.actionImage).performClick();
        feed(2);
        assertEquals("00:00:00.5", text(activity, R.id.statusWatch));
        assertEquals("43.1KB", text(activity, R.id.fileSizeText));
        activity.findViewById(R.id.secondButton).performClick(); // pause
        feed(3);
        assertEquals("00:00:00.5", text(activity, R.id.statusWatch));
        activity.findViewById(R.id.secondButton).performClick(); // resume
        feed(1);
        assertEquals("00:00:00.7", text(activity, R.id.statusWatch));

        File wav = tapStop(activity, service);
        ByteBuffer head = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int data = 3 * 22050;
        assertEquals(44 + data, wav.length());
        assertEquals(0x46464952, head.getInt(0)); // "RIFF"
        assertEquals(36 + data, head.getInt(4));
        assertEquals(1, head.getShort(22));
        assertEquals(44100, head.getInt(24));
        assertEquals(44100 * 2, head.getInt(28)); // bytes a second
        assertEquals(2, head.getShort(32)); // bytes a frame
        assertEquals(16, head.getShort(34)); // bits a sample
        assertEquals(data, head.getInt(40));
        assertEquals(0.75f, waitForRow(wav).getLengthSec(), 0.001f);
    }

    @Test
    public void saysDeviceErrorWhenTheWaveCannotBeFinished() throws Exception {
        // the folder is moved away while recording: the file can't be finished, and the page says so
        MainActivity activity = AppTestSupport.startMain();
        installMic(8000);
        ServiceController<RecorderService> service = tapRecord(activity);
        feed(1);
        assertTrue(Constants.STORAGE_FOLDER_FILE.renameTo(new File(Constants.STORAGE_FOLDER_FILE + ".moved")));
        tapStop(activity, service);
        assertEquals(activity.getString(R.string.device_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void levelFollowsNoiseMeterSetting() throws Exception {
        // peak 16384 gives rms 16384 / sqrt 2 and 20 * log10(rms / 32768) + 90 = 80.97 dB
        assertEquals(80.97, levelWhileRecording(true), 0.1);
        assertTrue(levelWhileRecording(false) > 0);
    }

    /** The level the AudioViz shows while recording a tone, after checking whether it shows the dB figure. */
    private double levelWhileRecording(boolean meter) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_show_noise_meter", meter).commit();
        MainActivity activity = AppTestSupport.startMain();
        Object viz = activity.findViewById(R.id.audioViz);
        installMic(16384);
        ServiceController<RecorderService> service = tapRecord(activity);
        feed(1);
        double level = 0;
        for (int i = 0; i < 100 && level == 0; i++) {
            AppTestSupport.settle(20);
            level = ReflectionHelpers.<Double>getField(viz, "dbValue");
        }
        assertEquals(meter, ReflectionHelpers.getField(viz, "showNoiseMeter"));
        tapStop(activity, service);
        return level;
    }

    @Test
    public void notificationFollowsRecording() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        installMic(8000);
        ServiceController<RecorderService> service = tapRecord(activity);
        feed(1);
        assertEquals("Recording now", onlyText(shadowOf(nm).getAllNotifications()));
        activity.findViewById(R.id.secondButton).performClick();
        assertEquals("Recording paused", onlyText(shadowOf(nm).getAllNotifications()));
        tapStop(activity, service);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    private static String onlyText(List<Notification> shown) {
        assertEquals(1, shown.size());
        return shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** A listener that writes down each event; with nowhere to write it fails on each. */
    private static DeviceListener noting(final StringBuilder seen) {
        return new DeviceListener() {
            public void start(Object device) {
                seen.append("start;");
            }

            public void progress(Object device, long ms, long duration, long nRead) {
                seen.append("progress " + ms + " " + nRead + ";");
            }

            public void end(Object device, Throwable error) {
                seen.append("end " + error + ";");
            }

            public void showAudioViz(Object device, byte[] buffer, int readSize) {
                seen.append("viz " + readSize + ";");
            }
        };
    }

    @Test
    public void serviceSendsEventsToEveryListenerAndClosesWhenNoneIsLeft() {
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        StringBuilder a = new StringBuilder(), b = new StringBuilder();
        DeviceListener[] listeners = { noting(null), noting(a), noting(b) };
        for (DeviceListener listener : listeners) {
            service.addDeviceListener(listener);
        }
        // what the recorder sends the service
        service.start(this);
        service.progress(this, 500, 500, 44100);
        service.showAudioViz(this, new byte[4], 4);
        service.end(this, null);
        String all = "start;progress 500 44100;viz 4;end null;";
        assertEquals(all, a.toString());
        assertEquals(all, b.toString());
        assertFalse(shadowOf(service).isStoppedBySelf());

        for (DeviceListener listener : listeners) {
            service.removeDeviceListener(listener);
        }
        service.end(this, null);
        assertEquals(all, a.toString());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // a listener coming after the close is ended at once
        StringBuilder late = new StringBuilder();
        service.addDeviceListener(noting(late));
        assertEquals("end null;", late.toString());
    }
}
