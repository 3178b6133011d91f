/*
 * Lets the user take a photo or pick a gallery image and stores it as the picture of one or more
 * audio files. change records the targets, shows an icon menu and registers this object with
 * ActivityCallback. A menu choice stores a pending intent and request code there and starts
 * AudioPictureBridgeActivity. The result comes back through handle, which then unregisters this
 * object. The image is loaded with a 512 by 512 limit and written as JPEG for each target on a
 * background task, and the listener is told about the first target only.
 */
package fox.voice.audiorecorder.actions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import fox.voice.audiorecorder.R;
import fox.voice.audiorecorder.callback.ActivityCallback;
import fox.voice.audiorecorder.callback.AudioPictureBridgeActivity;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.utils.ImageUtils;
import fox.voice.widget.IconContextMenu;
import fox.voice.widget.LoadingProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChangeAudioPhotoAction extends Action implements ActivityCallback.ActivityIntentCallback {
	/**
	 * Passed to ImageUtils.loadImage as both the width and the height limit.
	 */
	private static final int MAXIMUM_IMAGE_SIZE = 512;

	/**
	 * These values serve both as menu item ids and as request codes, so handle can tell which flow
	 * a result belongs to.
	 */
	private static final int MENU_ACTION_CHOOSE_FROM_GALLERY = 0;
	private static final int MENU_ACTION_TAKE_PICTURE = 1;

	private ChangePhotoActionListener _listener;
	/**
	 * Audio files that all receive the same photo; the first entry decides what the listener is
	 * told.
	 */
	private File[] _targetFiles;

	private IconContextMenu _contextMenu;

	public ChangePhotoActionListener getListener() {
		return _listener;
	}

	public void setListener(ChangePhotoActionListener _listener) {
		this._listener = _listener;
	}

	public void change(File[] aRawFiles) {
		// Null or empty input returns without showing the menu or registering a callback.
		if (aRawFiles == null || aRawFiles.length == 0) {
			return;
		}

		_targetFiles = aRawFiles;

		doChange();
	}

	public void change(File aRawFile) {
		if (aRawFile == null) {
			return;
		}
		_targetFiles = new File[] { aRawFile };

		doChange();
	}

	private void doChange() {
		initContextMenu();

		Dialog dlg = _contextMenu.createMenu(getResources().getString(R.string.menu_title_audio_picture));
		dlg.show();

		// Registers this object so the result delivered after the bridge activity reaches handle.
		ActivityCallback.addCallback(this);
	}

	private void initContextMenu() {
		_contextMenu = new IconContextMenu(getActivity());
		_contextMenu.addItem(getResources(), R.string.menu_choose_from_gallery, R.drawable.choose_from_gallery, MENU_ACTION_CHOOSE_FROM_GALLERY);
		_contextMenu.addItem(getResources(), R.string.menu_take_picture, R.drawable.take_picture, MENU_ACTION_TAKE_PICTURE);

		_contextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {
				handleContextMenuClick(menuId);
			}
		});
	}

	private void startBridge() {
		// Both picker methods set the pending intent and request code before calling this.
		ActivityCallback.setCallbackActivity(getActivity().getClass());

		Intent intentBridge = new Intent(getActivity(), AudioPictureBridgeActivity.class);
		getActivity().startActivity(intentBridge);
	}

	private void chooseFromGallery() {
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		ActivityCallback.setPendingIntent(i);
		ActivityCallback.setPendingIntentRequestCode(MENU_ACTION_CHOOSE_FROM_GALLERY);

		startBridge();
	}

	private void takePicture() {
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its image to a file named tmp at the external storage root, and
		// handlePictureTaken reads that same path.
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp")));

		ActivityCallback.setPendingIntent(i);
		ActivityCallback.setPendingIntentRequestCode(MENU_ACTION_TAKE_PICTURE);

		startBridge();
	}

	private void handleContextMenuClick(int item) {
		switch (item) {
		case MENU_ACTION_CHOOSE_FROM_GALLERY:
			chooseFromGallery();

			break;

		case MENU_ACTION_TAKE_PICTURE:
			takePicture();

			break;
		}
	}

	private void doSavePhoto(File aAudioFile, Bitmap aPhotoData) {
		// Skips when either argument is null, for example when no image could be loaded.
		if (aAudioFile == null || aPhotoData == null) {
			return;
		}

		File fiFolder = aAudioFile.getParentFile();
		File fiImageFolder = new File(fiFolder, ".images/");
		// The .images folder beside the audio file is created first so the target file can be
		// opened.
		fiImageFolder.mkdirs();

		File fiTarget = AudioPhotoDAO.prepareAudioFile(aAudioFile);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fiTarget);
			// JPEG at quality 70; errors are printed and not rethrown, so the loop goes on to the
			// next file.
			aPhotoData.compress(Bitmap.CompressFormat.JPEG, 70, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void savePhoto(Bitmap aPhotoData) {
		AsyncTask<Bitmap, Integer, Integer> task = new AsyncTask<Bitmap, Integer, Integer>() {
			private int _processedCount = 0;
			private LoadingProgressDialog loadingDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				loadingDialog = new LoadingProgressDialog();
				loadingDialog.setContext(activity);

				// The dialog maximum is the number of target files.
				loadingDialog.showDialog(this, activity.getString(R.string.msg_processing), _targetFiles.length);
			}

			@Override
			protected Integer doInBackground(Bitmap... params) {
				// The same bitmap is written for each target in array order.
				for (File f : _targetFiles) {
					doSavePhoto(f, params[0]);

					_processedCount++;
					publishProgress(_processedCount);
				}

				return _targetFiles.length;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);

				loadingDialog.progress(this, activity.getString(R.string.msg_processing), _processedCount);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				loadingDialog.hideDialog(this);

				// TODO we need to notify all updated
				if (getListener() != null) {
					// because this, we must assume one file; when it has no picture file (none could
					// be written) the change counts as cancelled
					File fiPhoto = AudioPhotoDAO.prepareAudioFile(_targetFiles[0]);
					if (fiPhoto.exists()) {
						getListener().photoUpdated(_targetFiles[0], fiPhoto);
					} else {
						getListener().cancelled(_targetFiles[0]);
					}
				}
			}
		};
		task.execute(aPhotoData);
	}

	private void handlePictureChoosen(int resultCode, Intent aData) {
		// Any result other than RESULT_OK reports cancellation for the first target and saves
		// nothing.
		if (resultCode != Activity.RESULT_OK) {
			if (getListener() != null) {
				getListener().cancelled(_targetFiles[0]);
			}
			return;
		}

		Uri selectedImage = aData.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		// Only the first row is used, and the path comes from the DATA column. With no row the path
		// stays null, so no image loads and nothing is saved.
		String filePath = null;
		try {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
			}
		} finally {
			cursor.close();
		}

		// Loaded within the 512 by 512 limit before saving.
		Bitmap image = ImageUtils.loadImage(filePath, MAXIMUM_IMAGE_SIZE, MAXIMUM_IMAGE_SIZE);
		savePhoto(image);
	}

	private void handlePictureTaken(Intent aData) {
		File fi = new File(Environment.getExternalStorageDirectory(), "tmp");

		// If the camera left no file, nothing is saved and the listener is not called.
		if (fi.exists()) {
			Bitmap image = ImageUtils.loadImage(fi.getAbsolutePath(), MAXIMUM_IMAGE_SIZE, MAXIMUM_IMAGE_SIZE);
			// The temporary file is deleted right after loading, so the next capture starts
			// without a leftover file.
			fi.delete();

			savePhoto(image);
		}
	}

	@Override
	public boolean handle(int requestCode, int resultCode, Intent data) {
		boolean bRet = true;

		switch (requestCode) {
		case MENU_ACTION_CHOOSE_FROM_GALLERY:
			handlePictureChoosen(resultCode, data);

			ActivityCallback.removeCallback(this);

			break;

		case MENU_ACTION_TAKE_PICTURE:
			handlePictureTaken(data);

			ActivityCallback.removeCallback(this);

			break;

		default:
			bRet = false;
			break;
		}

		return bRet;
	}

	/**
	 * photoUpdated gets the audio file and its picture file; cancelled gets the audio file when no
	 * picture was chosen or written.
	 */
	public interface ChangePhotoActionListener {
		void photoUpdated(File aAudioFile, File aPhotoFile);

		void cancelled(File aAudioFile);
	}
}
