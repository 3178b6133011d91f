/*
 * Static helpers that the UI calls for one recording or a batch of recordings. They share a file
 * or a link through the system chooser, open a link, or make a recording the default ringtone.
 * Editing, ID3 updates and space sharing are passed to action objects. Every helper builds its
 * intent or action object fresh, so nothing is kept between calls. Most paths log an event through
 * TrackerUtils after starting the activity or applying the change, but updateID3 and
 * shareFileToSpace log nothing here.
 */
package fox.voice.audiorecorder.actions;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import fox.midi.utils.ToastUtils;
import fox.voice.audiorecorder.R;
import fox.voice.data.AudioSetting;
import fox.voice.data.FileMetaInfo;
import fox.voice.data.adapter.AudioFileListAdapter;
import fox.voice.utils.Constants;
import fox.voice.utils.TrackerUtils;

import java.io.File;

public class Actions {
	public static void sendFile(AudioSetting as, File file, Activity act) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

		// Uri.fromFile gives a file URI, and the MIME type comes from the recording's AudioSetting
		// so that receiving apps can match the audio format.
		Uri fileUri = Uri.fromFile(file);
		sharingIntent.setType(as.getMIMEType());
		sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

		// createChooser makes the app picker appear on every call instead of using a remembered
		// default app.
		act.startActivity(Intent.createChooser(sharingIntent, act.getString(R.string.send_chooser_title)));

		// The event label is the AudioSetting's toString, so the logged value depends on that
		// class.
		TrackerUtils.getTracker().trackEvent("Audio", "Send", as.toString(), 1);
	}

	public static void sendUrl(Activity act, String url) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

		sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
		sharingIntent.putExtra(Intent.EXTRA_TITLE, "velnotec Space Sharing");
		sharingIntent.setType("text/plain");

		act.startActivity(Intent.createChooser(sharingIntent, act.getString(R.string.send_chooser_title)));

		TrackerUtils.getTracker().trackEvent("Audio", "Send", url, 1);
	}

	public static void openUrl(Activity act, String url) {
		// Any failure, such as no installed app able to view the URL, is swallowed, and in that
		// case no event is logged.
		try {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_VIEW);

			sharingIntent.setData(Uri.parse(url));

			act.startActivity(sharingIntent);

			TrackerUtils.getTracker().trackEvent("Audio", "OpenUrl", url, 1);
		} catch (Exception ex) {
			// ignore
		}
	}

	public static void setRingtone(final AudioSetting as, final File file, final Activity act) {
		try {
			// Inserts the file as a new MediaStore audio row flagged only as a ringtone, then
			// points the system default ringtone at the new row.
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, file.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, as.getMIMEType());
			values.put(MediaStore.MediaColumns.SIZE, file.length());

			values.put(MediaStore.Audio.AudioColumns.ARTIST, act.getString(R.string.app_name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// getContentUriForPath chooses the internal or external audio table from where the
			// absolute path lives.
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			Uri newUri = act.getContentResolver().insert(uri, values);

			RingtoneManager.setActualDefaultRingtoneUri(act, RingtoneManager.TYPE_RINGTONE, newUri);

			ToastUtils.showToast(act.getString(R.string.toast_set_ringtone_ok), act);
			TrackerUtils.getTracker().trackEvent("Audio", "Ringtone", as.toString(), 1);
		} catch (Throwable ex) {
			ex.printStackTrace();

			ToastUtils.showToast(act.getString(R.string.toast_set_ringtone_ng), act);
		}
	}

	public static void editFileInfo(final AudioSetting as, final File file, Activity act, FileInfoEditListener listener) {
		FileInfoEditAction action = new FileInfoEditAction();
		action.setActivity(act);

		action.edit(as, file, listener);
		// The event is logged as soon as edit returns, whatever the listener later reports.
		TrackerUtils.getTracker().trackEvent("Audio", "Rename", as.toString(), 1);
	}

	public static void multipleUpdate(final AudioFileListAdapter.TypedFile[] old, Activity act, FileInfoEditListener listener) {
		BatchFileInfoEditAction action = new BatchFileInfoEditAction();
		action.setActivity(act);

		action.edit(old, listener);
		TrackerUtils.getTracker().trackEvent("Audio", "Batch_Edit", "", 1);
	}

	public static void updateID3(Activity act, File f, AudioSetting as, FileMetaInfo meta) {
		UpdateID3Action action = new UpdateID3Action();
		action.setActivity(act);

		action.update(f, as, meta);
	}

	public static void shareFileToSpace(Activity act, File mp3, AudioSetting as, FileMetaInfo meta) {
		// With the space flag off, the user only sees a toast and no share action is created.
		if (!Constants.SPACE_ENABLED) {
			ToastUtils.showToast(R.string.space_toast_not_enabled, act);

			return;
		}

		ShareToSpaceAction action = new ShareToSpaceAction();
		action.setActivity(act);

		action.share(mp3, as, meta);
	}
}
