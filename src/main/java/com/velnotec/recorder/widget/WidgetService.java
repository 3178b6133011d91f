/*
 * Keeps home-screen widgets in step with the recorder service and lets a widget tap start or stop
 * recording. onStartCommand dispatches on the "request" extra and binds to RecorderService through
 * mConnection; since binding is asynchronous, the work to do once connected is parked in
 * recordCallback and run by onServiceConnected. A DeviceListener registered with the recorder
 * posts a widget refresh on each progress call and a full stop on end, both through the
 * main-looper handler. serviceBound, recorderService and recordCallback are shared by these paths
 * so that binding happens once.
 */
package com.velnotec.recorder.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import fox.voice.audiorecorder.R;
import fox.voice.audiorecorder.service.RecorderService;
import fox.voice.audiorecorder.service.RecorderServiceUtils;
import fox.voice.data.AudioSetting;
import fox.voice.device.DeviceListener;
import fox.voice.utils.AudioUtils;
import fox.voice.utils.Constants;
import fox.voice.utils.FileUtils;
import fox.voice.utils.StringUtils;

import java.io.File;

public class WidgetService extends Service {

	public static final String COMMAND_ACTION = "command";
	public static final int REQUEST_ACTION = 0;
	public static final int REQUEST_UPDATE = 1;
	public static final int REQUEST_HOOK_BACK = 2;

	private WidgetServiceBinder binder = new WidgetServiceBinder();

	private RecorderService recorderService;
	private DeviceListener deviceListener;
	private AppWidgetManager appWidgetManager;

	/**
	 * Set before binding starts, not on connection, so hookRecorderService will not bind a second
	 * time while a connection is still pending.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when the storage folder cannot be prepared; every later onStartCommand then stops the
	 * service at once.
	 */
	private boolean failedToOpen = false;
	/**
	 * True after reprobing finds no supported audio settings; the next action or update request
	 * probes again before doing anything.
	 */
	private boolean probingError = false;

	/**
	 * Work to run once mConnection delivers the recorder service; it is cleared after one run.
	 */
	private Runnable recordCallback;

	private Handler handler = new Handler(Looper.getMainLooper());

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			recorderService = ((RecorderService.RecorderBinder) service).getService();
			if (recordCallback != null) {
				recordCallback.run();
				recordCallback = null;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			recorderService.stop();
			recorderService = null;
		}
	};

	private void initDeviceListener() {
		if (deviceListener == null) {
			deviceListener = new DeviceListener() {
				@Override
				public void start(Object sender) {
				}

				@Override
				public void progress(Object sender, long ms, long total,
						long fileSize) {
					// Each progress report refreshes every widget on the main looper, which keeps
					// the elapsed-time text moving.
					handler.post(new Runnable() {
						@Override
						public void run() {
							syncAllWidgetUI(WidgetService.this);
						}
					});
				}

				@Override
				public void end(Object sender, Throwable error) {

					// When the recording ends, with or without an error, the recorder is stopped
					// and unbound and this service finishes.
					handler.post(new Runnable() {
						@Override
						public void run() {
							stopRecordingService(WidgetService.this);
						}
					});
				}

				@Override
				public void showAudioViz(Object sender, byte[] buffer,
						int readSize) {
				}
			};
		}
	}

	private boolean isRecording() {
		return (recorderService != null && recorderService.getRecorder() != null && recorderService
				.getRecorder().isRecording());
	}

	private AudioSetting getPreferedSetting(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String strDefault = sp.getString("setting_audio_setting", null);
		return (strDefault == null) ? AudioSetting.SUPPORTED_SETTINGS[0]
				: AudioSetting.getSupportedAudioSetting(strDefault);
	}

	private void startRecordingService(Context ctx) {
		// Without a storage folder there is nowhere to write, so the user is told and the service
		// shuts down; onStartCommand then refuses later requests.
		if (Constants.STORAGE_FOLDER_FILE == null) {

			Toast.makeText(this,
					getString(R.string.sdcard_error_dialog_content),
					Toast.LENGTH_LONG).show();

			failedToOpen = true;
			stopSelf();
		} else {

			final AudioSetting as = getPreferedSetting(ctx);
			final File recordingFile = AudioUtils.prepareFile(as);

			Toast.makeText(
					ctx,
					ctx.getString(R.string.toast_file_save_location)
							+ recordingFile.getAbsolutePath(),
					Toast.LENGTH_LONG).show();

			initDeviceListener();
			// Recording needs the bound service, so it waits for onServiceConnected unless the
			// service is already connected.
			recordCallback = new Runnable() {
				public void run() {
					recorderService.record(as, deviceListener, null, false,
							recordingFile);
				}
			};
			// Already bound by hookRecorderService: binding again brings no new
			// onServiceConnected, so it records now, in place of the listener the hook added.
			if (serviceBound && recorderService != null) {
				recorderService.removeDeviceListener(deviceListener);
				recordCallback.run();
				recordCallback = null;
			}
			serviceBound = true;
			RecorderServiceUtils.startAndBindService(ctx, mConnection);
		}
	}

	private void stopRecordingService(Context ctx) {
		Log.d("AAAA", "stop recording service not: " + recorderService);
		if (recorderService != null) {
			recorderService.stop();
			recorderService.removeDeviceListener(deviceListener);
			// unbindService throws IllegalArgumentException when the connection is not registered;
			// that is logged and shutdown goes on.
			try {
				ctx.unbindService(mConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			serviceBound = false;
		}
		// The recorder service is stopped even if it was never connected, then the widgets are
		// redrawn before this service finishes.
		RecorderServiceUtils.stopService(ctx);

		syncAllWidgetUI(this);
		stopSelf();
	}

	private String getRecordingLengthText() {
		return (recorderService != null && recorderService.getRecorder() != null) ? StringUtils
				.formatMSToTime(recorderService.getRecorder().getTotalRecordMS(),
						false) : "00:00:00";
	}

	private String getAudioSettingText() {
		AudioSetting as;
		// While recording the widget shows the setting in use; otherwise it shows the preferred
		// setting the next recording would use.
		if (isRecording()) {
			as = recorderService.getRecorder().getSetting();
		} else {
			as = getPreferedSetting(this);
		}
		return as == null ? "" : (as.getFileExt() + ", " + as.toString());
	}

	private void syncAllWidgetUI(Context ctx) {

		// Looks up every placed widget by the provider's component name; with none placed the loop
		// does nothing.
		int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
				"fox.voice.audiorecorder",
				"com.velnotec.recorder.widget.RecorderWidgetProvider"));

		String strAS = getAudioSettingText();

		for (int widgetId : widgetIds) {

			Intent i = new Intent(ctx, RecorderWidgetProvider.class);
			i.setAction(COMMAND_ACTION);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

			// PendingIntents that differ only in extras are one PendingIntent, so
			// FLAG_UPDATE_CURRENT leaves a single shared tap intent holding the last widget id.
			PendingIntent actionIntent = PendingIntent.getBroadcast(ctx, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			RemoteViews rv = new RemoteViews(ctx.getPackageName(),
					R.layout.recorder_widget);

			rv.setOnClickPendingIntent(R.id.actionImage, actionIntent);
			rv.setOnClickPendingIntent(R.id.statusText, actionIntent);
			rv.setOnClickPendingIntent(R.id.audioSetting, actionIntent);

			// The stop icon and elapsed time show while recording; otherwise the record icon and
			// zero time.
			if (isRecording()) {
				rv.setImageViewResource(R.id.actionImage, R.drawable.stop_audio);
				rv.setTextViewText(R.id.statusText, getRecordingLengthText());
			} else {
				rv.setImageViewResource(R.id.actionImage,
						R.drawable.record_audio);
				rv.setTextViewText(R.id.statusText, "00:00:00");
			}
			rv.setTextViewText(R.id.audioSetting, strAS);

			appWidgetManager.updateAppWidget(widgetId, rv);
		}
	}

	private void hookRecorderService() {
		// Attaches to a recorder that is already running, binding only once; on connection the
		// listener is added so widgets follow progress, unless the recorder is closing, in which
		// case everything is stopped.
		if (!serviceBound) {
			initDeviceListener();
			recordCallback = new Runnable() {
				public void run() {
					if (!RecorderService.tryingToClose)
						recorderService.addDeviceListener(deviceListener);
					else
						stopRecordingService(WidgetService.this);
				}
			};
			serviceBound = true;
			RecorderServiceUtils.startAndBindService(this, mConnection);
		}
	}

	public class WidgetServiceBinder extends Binder {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		appWidgetManager = AppWidgetManager.getInstance(this);
		// Storage is set up here if no other component has done so; both the folder and its
		// absolute path go into Constants.
		if (Constants.STORAGE_FOLDER_FILE == null) {
			// reuse storage initialization code
			String path = FileUtils.getStoragePath(this);
			Constants.STORAGE_FOLDER_FILE = FileUtils.prepareWritableFolder(path);
			if (Constants.STORAGE_FOLDER_FILE == null) {
				failedToOpen = true;
				stopSelf();
				return;
			} else
				Constants.STORAGE_FULL_PATH = Constants.STORAGE_FOLDER_FILE
						.getAbsolutePath();
		}
		reprobing();
	}

	/**
	 * Loads the probed audio settings; an empty result clears the probing cache so the next
	 * attempt probes afresh. Returns true when probing failed.
	 */
	private boolean reprobing() {
		AudioSetting.loadProbing(this);
		probingError = false;
		if (AudioSetting.SUPPORTED_SETTINGS.length == 0) {
			AudioSetting.clearProbingCache(this);
			probingError = true;
		}
		return probingError;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (failedToOpen) {
			stopSelf();
			return START_NOT_STICKY;
		}

		if (intent != null) {
			if (intent.getIntExtra("request", -1) == REQUEST_ACTION) {
				// Probing is retried only if it failed before; if the retry fails too, the request
				// is dropped.
				if (probingError && reprobing())
					return START_STICKY;

				if (isRecording()) {
					stopRecordingService(this);
					return START_NOT_STICKY;
				} else {
					startRecordingService(this);
					syncAllWidgetUI(this);
				}
				return START_STICKY;
			} else if (REQUEST_UPDATE == intent.getIntExtra("request", -1)) {
				if (probingError && reprobing())
					return START_STICKY;

				syncAllWidgetUI(this);
				// Without a running recorder service there is nothing to follow, so the widgets
				// are drawn idle and this service ends.
				if (!RecorderServiceUtils.isRunning(this)) {
					stopSelf();
					return START_NOT_STICKY;
				}
				hookRecorderService();
				return START_STICKY;
			} else if (REQUEST_HOOK_BACK == intent.getIntExtra("request", -1)) {
				hookRecorderService();
				return START_STICKY;
			}
		}
		// START_STICKY lets the system restart the service after it is killed, with a null intent
		// that lands here.
		return START_STICKY;
	}
}
