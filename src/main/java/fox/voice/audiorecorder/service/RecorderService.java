/*
 * A foreground service that owns a single recorder and passes its device events on to every
 * registered listener. The recorder is held in a static field, so all instances of the service in
 * the process share it. record frees any earlier recorder and builds a new one from the settings.
 * The service registers itself as the recorder's listener and copies each event to its own list.
 * pause and resume swap the foreground notification. An end event that finds no listeners marks
 * the service as closing and stops it.
 */
package fox.voice.audiorecorder.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import fox.voice.audiorecorder.MainActivity;
import fox.voice.audiorecorder.R;
import fox.voice.data.AudioSetting;
import fox.voice.device.DeviceListener;
import fox.voice.device.HeavyLoadProgressListener;
import fox.voice.device.Recorder;
import fox.voice.device.RecorderFactory;
import fox.voice.widget.NotificationIconUtils;

import java.io.File;
import java.util.ArrayList;

public class RecorderService extends Service implements DeviceListener {

    private static final String TAG = "RecorderService";

    /**
     * Built once in onCreate; pause and resume build their own local notifications under the same
     * id instead of changing this field.
     */
    private Notification notification;

    private RecorderBinder binder = new RecorderBinder();

    /**
     * Guarded by the synchronized methods. The event methods loop over an array copy, so a
     * listener that removes itself during its callback cannot disturb the loop with a
     * ConcurrentModificationException.
     */
    private ArrayList<DeviceListener> deviceListeners = new ArrayList<>();

    /**
     * Static, so it outlives any one service instance. onDestroy stops and frees it but keeps the
     * reference, and record frees whatever it still holds before making a new one.
     */
    private static Recorder recorder = null;

    public static final String BROADCAST_ACTION_START = "fox.voice.audiorecorder.service.BROADCAST_ACTION_START";

    public synchronized void removeDeviceListener(DeviceListener deviceListener) {
        deviceListeners.remove(deviceListener);
    }

    /**
     * Set by end() when an end event finds no listeners and cleared at the start of record. While
     * it is true, addDeviceListener answers at once instead of registering.
     */
    public static boolean tryingToClose = false;

    /**
     * A client that attaches after shutdown began gets end(this, null) right away and is not kept,
     * so it does not wait for events.
     */
    public synchronized void addDeviceListener(DeviceListener deviceListener) {
        if (tryingToClose) {
            deviceListener.end(this, null);
        } else {
            deviceListeners.add(deviceListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public synchronized void record(AudioSetting as, DeviceListener listener, HeavyLoadProgressListener heavyLoadListener, boolean live, File file) {
        // Must be cleared before addDeviceListener runs below, otherwise the caller's listener
        // would be ended at once instead of registered.
        tryingToClose = false;

        if (recorder != null) {
            recorder.freeResource();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Gain ratio passed to the recorder; it is 1 when the preference was never set.
        int nVolUpRatio = sharedPref.getInt("setting_mp3_gain", 1);

        addDeviceListener(listener);

        recorder = RecorderFactory.createRecorder(as);
        recorder.setContext(this);
        // The service, not the caller's listener, listens to the recorder, so every event reaches
        // all listeners through the methods below.
        recorder.setDeviceListener(this);
        recorder.setHeavyLoadProgressListener(heavyLoadListener);
        recorder.setVolumeUpRatio(nVolUpRatio);

        // The caller's live flag is honoured only when the recorder supports it; otherwise it is
        // forced to false.
        if (recorder.isLiveRecordingSupported()) {
            recorder.setLiveRecording(live);
        } else {
            recorder.setLiveRecording(false);
        }

        Log.i(TAG, "start recording.");
        recorder.record(file);

        // Sent only after recorder.record(file) returns.
        sendBroadcast(new Intent(BROADCAST_ACTION_START));
    }

    public void stop() {
        recorder.stop();
        Log.i(TAG, "stop recording.");
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public synchronized void pauseRecording() {
        Log.i(TAG, "pause recording.");
        if (recorder != null) {
            recorder.pause();
            // Uses foreground id 1 again, so the paused text replaces the notification shown since
            // onCreate.
            Notification notification = NotificationIconUtils.getNotification(this, MainActivity.class, R.string.notify_paused_now);
            startForeground(1, notification);
        }
    }

    public synchronized boolean isPaused() {
        if (recorder != null) {
            return recorder.isPaused();
        }

        return false;
    }

    public synchronized void resumeRecording() {
        Log.i(TAG, "resume recording.");
        if (recorder != null) {
            recorder.resume();
            // Restores the default notification that pauseRecording replaced.
            Notification notification = NotificationIconUtils.getNotification(this, MainActivity.class);
            startForeground(1, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notification = NotificationIconUtils.getNotification(this, MainActivity.class);
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it. The intent is not read, so any
        // intent, even a null one, is fine.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The finally block removes the foreground notification even if stop or freeResource
        // throws.
        try {
            if (recorder != null) {
                stop();
                recorder.freeResource();
            }
        } finally {
            stopForeground(true);
        }
    }

    /**
     * A local binder: a client in the same process gets the service object itself and calls it
     * directly.
     */
    public class RecorderBinder extends Binder {

        public RecorderService getService() {
            return RecorderService.this;
        }
    }


    @Override
    public synchronized void progress(Object sender, long ms, long total, long fileSize) {
        DeviceListener[] listeners = deviceListeners.toArray(new DeviceListener[0]);
        for (DeviceListener listener : listeners) {
            // A listener's exception is swallowed so the other listeners still get the progress.
            try {
                listener.progress(sender, ms, total, fileSize);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public synchronized void end(Object sender, Throwable throwable) {

        DeviceListener[] listeners = deviceListeners.toArray(new DeviceListener[0]);
        for (DeviceListener listener : listeners) {
            try {
                listener.end(sender, throwable);
            } catch (Exception e) {
                Log.e(TAG, "process end callback error", e);
            }
        }

        // No client is listening, so the service ends itself. It marks itself as closing, drops
        // foreground state and calls stopSelf.
        if (listeners.length == 0) {
            tryingToClose = true;
            Log.i(TAG, "Service handles recorder END events, stopSelf");
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public synchronized void showAudioViz(Object sender, byte[] buffer, int len) {
        DeviceListener[] listeners = deviceListeners.toArray(new DeviceListener[0]);
        for (DeviceListener listener : listeners) {
            try {
                // The same buffer array and length go to every listener in turn.
                listener.showAudioViz(sender, buffer, len);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public synchronized void start(Object sender) {
        DeviceListener[] listeners = deviceListeners.toArray(new DeviceListener[0]);
        for (DeviceListener listener : listeners) {
            try {
                // Failures are ignored, as in progress().
                listener.start(sender);
            } catch (Exception e) {
            }
        }
    }
}
