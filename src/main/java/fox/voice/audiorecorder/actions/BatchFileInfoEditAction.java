/*
 * Shows one dialog that sets the tags and picture of several recordings at once, then applies the
 * result to each of them. edit stores the files, builds the view with initView and shows the
 * dialog. OK starts a background task that, for each file, loads or creates its metadata record,
 * replaces its tags, stores it and updates its ID3 data, while a progress dialog counts files. The
 * picture is changed or cleared for every file immediately through ChangeAudioPhotoAction and
 * AudioPhotoDAO, apart from OK or Cancel. The listener receives null arguments on both save and
 * cancel, so it cannot learn from them which files changed.
 */
package fox.voice.audiorecorder.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fox.voice.audiorecorder.R;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.FileMetaInfo;
import fox.voice.data.MetadataDAO;
import fox.voice.data.TagData;
import fox.voice.data.adapter.AudioFileListAdapter;
import fox.voice.widget.FlowLayout;
import fox.voice.widget.LoadingProgressDialog;
import fox.voice.widget.WikiTagEdit;

import java.io.File;
import java.io.IOException;

public class BatchFileInfoEditAction extends Action {
	/**
	 * Files passed to edit, each paired with its AudioSetting; the save task reads both the file
	 * and its format from here.
	 */
	private AudioFileListAdapter.TypedFile[] oldFiles;
	/**
	 * Plain File copies of oldFiles in the same order, used by the picture operations that take
	 * File arrays.
	 */
	private File[] rawFiles;
	private FileMetaInfo metaInfo;

	private EditText filenameInput;
	private WikiTagEdit wikiTag;

	private ImageView audioPicture;
	private TextView audioPictureHint;

	private MetadataDAO dbHelper;
	private LoadingProgressDialog loadingDialog;

	/**
	 * A path counts as valid when getCanonicalPath succeeds, which does not require the file to
	 * exist; an IOException gives false instead of propagating.
	 */
	public static boolean isFilenameValid(String aPath) {
		File f = new File(aPath);
		boolean bRet = false;
		try {
			f.getCanonicalPath();
			bRet = true;
		} catch (IOException ioe) {
		}

		return bRet;
	}

	/**
	 * Unwraps each TypedFile to its File, keeping order and length.
	 */
	private File[] typeFilesToRaw(AudioFileListAdapter.TypedFile[] tfs) {
		File[] aRet = new File[tfs.length];
		for (int i = 0; i < tfs.length; i++) {
			aRet[i] = tfs[i].file;
		}

		return aRet;
	}

	/**
	 * A null photo restores the placeholder and shows the hint; otherwise the image file is
	 * decoded from disk without downscaling.
	 */
	private void audioPicChanged(File f) {
		if (f == null) {
			audioPicture.setImageResource(R.drawable.default_photo);
			audioPictureHint.setVisibility(View.VISIBLE);
		} else {
			audioPicture.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
			audioPictureHint.setVisibility(View.GONE);
		}
	}

	private void doChangeAudioPic() {
		ChangeAudioPhotoAction changeAction = new ChangeAudioPhotoAction();
		changeAction.setActivity(getActivity());

		changeAction.setListener(new ChangeAudioPhotoAction.ChangePhotoActionListener() {
			@Override
			public void photoUpdated(File aAudioFile, File aPhotoFile) {
				audioPicChanged(aPhotoFile);
			}

			@Override
			public void cancelled(File aAudioFile) {
			}
		});

		// Every selected file gets the new picture; the listener then refreshes the preview with
		// the photo file reported back.
		changeAction.change(rawFiles);
	}

	private View initView() {
		TagData[] tags = null;
		View promptsView = LayoutInflater.from(activity).inflate(R.layout.file_info_prompt, null);

		filenameInput = (EditText) promptsView.findViewById(R.id.filenameInput);
		// Shows only the selection count, for example the message followed by 3 for three files,
		// and is disabled so no single name is entered for many files.
		filenameInput.setText("(" + activity.getString(R.string.msg_multiple_files) + oldFiles.length + ")");
		filenameInput.setEnabled(false);

		// Format and type fields describe one file, so they are hidden in this multi-file dialog.
		promptsView.findViewById(R.id.fileFormat).setVisibility(View.GONE);
		promptsView.findViewById(R.id.audioTypeTex).setVisibility(View.GONE);

		audioPicture = (ImageView) promptsView.findViewById(R.id.audioPicture);
		audioPictureHint = (TextView) promptsView.findViewById(R.id.audioPictureHint);

		audioPicture.setImageResource(R.drawable.default_photo);
		audioPictureHint.setVisibility(View.VISIBLE);

		FlowLayout flow = (FlowLayout) promptsView.findViewById(R.id.tagCloud);
		AutoCompleteTextView tagInput = (AutoCompleteTextView) promptsView.findViewById(R.id.tagTextView);
		ImageView tagAddBtn = (ImageView) promptsView.findViewById(R.id.tagAddBtn);

		// The tag editor is seeded from metaInfo when present; otherwise it receives null.
		if (metaInfo != null) {
			tags = metaInfo.getTags();
		}

		wikiTag = new WikiTagEdit(activity);
		wikiTag.init(flow, tagInput, tagAddBtn, tags);

		tagInput.requestFocus();

		audioPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doChangeAudioPic();
			}
		});

		promptsView.findViewById(R.id.clear_audio_pic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes the stored images of all selected files at once, before and independent
				// of OK, then resets the preview.
				AudioPhotoDAO.deleteAudioImages(rawFiles);
				audioPicChanged(null);
			}
		});

		return promptsView;
	}

	/**
	 * Reuses the stored metadata found by absolute path, or builds a new record with the file's
	 * format and a length estimated from its size; for example, 480000 bytes at 16000 bytes per
	 * second gives 30 seconds.
	 */
	private void doSave(AudioFileListAdapter.TypedFile f, TagData[] tags) {
		FileMetaInfo meta = dbHelper.findMetaInfo(f.file.getAbsolutePath());
		if (meta == null) {
			meta = new FileMetaInfo();

			meta.setFileName(f.file.getAbsolutePath());
			meta.setAudioSetting(f.type);

			meta.setLengthSec((float) ((double) f.file.length() / f.type.getFileBytePerSecond()));
		}

		// A creation time below 1 means unset, so the file's last-modified time fills it; records
		// that already have one keep it.
		if (meta.getCreatedAt() < 1L) {
			meta.setCreatedAt(f.file.lastModified());
		}

		// The same tag set replaces each file's previous tags rather than merging with them.
		meta.setTags(tags);
		dbHelper.putFileMetaInfo(meta);

		// Runs on the background thread, after the metadata record is written.
		Actions.updateID3(activity, f.file, f.type, meta);
	}

	private void doSave(final FileInfoEditListener listener) {
		// Committed on the UI thread before the task starts, so doInBackground reads the final tag
		// list.
		wikiTag.onCommit();

		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
			// Counter incremented in the background and read in onProgressUpdate; the published
			// value itself is not read.
			private int _processedCount = 0;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// The dialog maximum is the file count, so progress runs from 0 to
				// oldFiles.length.
				loadingDialog.showDialog(this, activity.getString(R.string.msg_processing), oldFiles.length);
			}

			@Override
			protected Integer doInBackground(Integer... params) {
				TagData[] tags = wikiTag.getTags();

				for (AudioFileListAdapter.TypedFile f : oldFiles) {
					doSave(f, tags);

					_processedCount++;
					publishProgress(_processedCount);
				}

				return oldFiles.length;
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
				if (listener != null) {
					// TODO ignore parameters
					listener.edit(null, null);
				}
			}
		};
		// The integer argument is not read by doInBackground.
		task.execute(0);
	}

	private void initLoadingDialog() {
		loadingDialog = new LoadingProgressDialog();
		loadingDialog.setContext(activity);
	}

	/**
	 * The activity must already be set, since the loading dialog, the DAO, the view and the dialog
	 * builder all use it.
	 */
	public void edit(final AudioFileListAdapter.TypedFile[] old, final FileInfoEditListener listener) {
		initLoadingDialog();

		oldFiles = old;
		rawFiles = typeFilesToRaw(oldFiles);

		dbHelper = new MetadataDAO(activity);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

		dialogBuilder.setView(initView());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				doSave(listener);
			}
		});
		dialogBuilder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null) {
					// TODO ignore parameters
					listener.cancelled(null);
				}
			}
		});
		// Back press or tapping outside reports cancelled(null) like the Cancel button, so the
		// listener sees the same result either way.
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					// TODO ignore parameters
					listener.cancelled(null);
				}
			}
		});

		dialogBuilder.show();
	}
}
