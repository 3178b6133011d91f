/*
 * Shows a dialog to rename an audio recording and to edit its picture and tags, then saves the
 * result to the metadata database and the file's ID3 tags. edit looks up any stored metadata for
 * the file, builds the view through initView, and wires OK to confirmEditing. confirmEditing
 * checks the typed name with checkPath before doSave renames the file and its image, stores the
 * metadata and notifies the listener. The fields are filled by edit and initView and read by every
 * later step, so edit must run first; path is set only in initView.
 */
package fox.voice.audiorecorder.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fox.midi.utils.ToastUtils;
import fox.voice.audiorecorder.R;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.AudioSetting;
import fox.voice.data.FileMetaInfo;
import fox.voice.data.MetadataDAO;
import fox.voice.data.TagData;
import fox.voice.utils.TrackerUtils;
import fox.voice.widget.FlowLayout;
import fox.voice.widget.WikiTagEdit;

import java.io.File;
import java.io.IOException;

public class FileInfoEditAction extends Action {
	private MetadataDAO dbHelper;
	private EditText filenameInput;
	private TextView textHint;
	private ImageView audioPicture;
	private TextView audioPictureHint;
	private WikiTagEdit wikiTag;
	private AudioSetting audioSetting;
	
	private File oldFile;
	private FileMetaInfo metaInfo;
	private String path;
	
	/**
	 * The name counts as valid when it holds no path separator, so the rename stays in the
	 * recording's folder, and getCanonicalPath does not throw. checkPath passes only the bare
	 * name, without directory or extension.
	 */
	public static boolean isFilenameValid(String file) {
		File f = new File(file);
		boolean valid = false;
		try {
			f.getCanonicalPath();
			valid = file.indexOf(File.separatorChar) < 0;
		} catch (IOException e) {
		}
		return valid;
	}
	
	private void audioPicChanged(File photo) {
		if (photo == null) {
			audioPicture.setImageResource(R.drawable.default_photo);
			audioPictureHint.setVisibility(View.VISIBLE);
		} else {
			audioPicture.setImageBitmap(BitmapFactory.decodeFile(photo.getAbsolutePath()));
			audioPictureHint.setVisibility(View.GONE);
		}
	}

	private void doChangeAudioPic() {
		ChangeAudioPhotoAction changeAction = new ChangeAudioPhotoAction();
		changeAction.setActivity(getActivity());
		changeAction.setListener(new ChangeAudioPhotoAction.ChangePhotoActionListener() {
			@Override
			public void photoUpdated(File file, File photo) {
				audioPicChanged(photo);
			}
			
			@Override
			public void cancelled(File file) {
			}
		});
		changeAction.change(oldFile);
	}

	private void loadAudioPic() {
		// 128 is the fallback when the hint view has no size yet; before layout Android reports a
		// width and height of 0.
		int width = 128;
		int height = 128;
		if (audioPictureHint.getWidth() >= 1) width = audioPictureHint.getWidth();
		if (audioPictureHint.getHeight() >= 1) height = audioPictureHint.getHeight();
		
		Bitmap bm = AudioPhotoDAO.loadAudioImage(oldFile, width, height);
		
		if (bm == null) {
			audioPicture.setImageResource(R.drawable.default_photo);
			audioPictureHint.setVisibility(View.VISIBLE);
		} else {
			audioPicture.setImageBitmap(bm);
			audioPictureHint.setVisibility(View.GONE);
		}
	}
	
	private View initView() {
		LayoutInflater li = LayoutInflater.from(activity);
		View promptsView = li.inflate(R.layout.file_info_prompt, null);
		textHint = (TextView)(promptsView.findViewById(R.id.hintText));
		String strOldName = oldFile.getName();
		// Strips "." plus the extension from the name, for example "memo.mp3" with extension "mp3"
		// gives 8 - 4 = 4 characters, "memo"; this assumes the name really ends with that
		// extension.
		strOldName = strOldName.substring(0, strOldName.length() - (audioSetting.getFileExt().length() + 1));
		filenameInput = (EditText) promptsView.findViewById(R.id.filenameInput);
		filenameInput.setText(strOldName);
		filenameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int nMsg = checkPath();
				// checkPath returns a string resource id, with 0 meaning the name is acceptable,
				// so the hint clears.
				if (nMsg != 0) textHint.setText(nMsg);
				else textHint.setText("");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});

		path = oldFile.getParent();
		((TextView)promptsView.findViewById(R.id.fileExtText)).setText("." + audioSetting.getFileExt());

		// Any file type other than Wav gets the mp3 icon.
		if (AudioSetting.FileType.Wav.equals(audioSetting.fileType))
			((ImageView)promptsView.findViewById(R.id.fileFormat)).setImageResource(R.drawable.format_wave);
		else
			((ImageView)promptsView.findViewById(R.id.fileFormat)).setImageResource(R.drawable.format_mp3);

		((TextView)promptsView.findViewById(R.id.audioTypeTex)).setText(audioSetting.toString());
		
		audioPicture = (ImageView) promptsView.findViewById(R.id.audioPicture);
		audioPictureHint = (TextView) promptsView.findViewById(R.id.audioPictureHint);
		
		loadAudioPic();
		
		FlowLayout flow = (FlowLayout) promptsView.findViewById(R.id.tagCloud);
		AutoCompleteTextView tagInput = (AutoCompleteTextView) promptsView.findViewById(R.id.tagTextView);
		ImageView tagAddBtn = (ImageView) promptsView.findViewById(R.id.tagAddBtn);

		TagData[] tags = null;
		// A null metaInfo means the database has no entry for this file, so the tag editor starts
		// with null tags.
		if (metaInfo != null) tags = metaInfo.getTags();
		wikiTag = new WikiTagEdit(activity);
		wikiTag.init(flow, tagInput, tagAddBtn, tags);
		
		audioPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doChangeAudioPic();
			}
		});
		
		promptsView.findViewById(R.id.clear_audio_pic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picture file is deleted at once, so a later Cancel does not bring it back.
				AudioPhotoDAO.deleteAudioImage(oldFile);
				audioPicChanged(null);
			}
		});

		return promptsView;
	}

	private void doSave(File newFile, FileInfoEditListener listener) {
		// update database entry
		FileMetaInfo meta;
		if (metaInfo == null) {
			meta = new FileMetaInfo();
		} else {
			meta = metaInfo;
		}
		
		if (metaInfo == null) {
			meta.setAudioSetting(audioSetting);
			// Length is estimated from the file size, for example 1,600,000 bytes at 16,000 bytes
			// per second gives 100 seconds.
			meta.setLengthSec((float)(((double)oldFile.length()) / audioSetting.getFileBytePerSecond()));
		}
		// A creation time below 1 counts as unset and falls back to the file's modification time.
		if (meta.getCreatedAt() < 1L) {
			meta.setCreatedAt(oldFile.lastModified());
		}
		
		boolean bRenameFailed = false;
		// Comparing absolute files means an unchanged name skips the rename entirely.
		if (!newFile.getAbsoluteFile().equals(oldFile.getAbsoluteFile())) {
			// The image follows only when the audio rename succeeds, so it stays with its file.
			if (oldFile.renameTo(newFile)) {
				AudioPhotoDAO.renameImageFile(oldFile, newFile);
				meta.setFileName(newFile.getAbsolutePath());
			} else {
				TrackerUtils.trackError("rename failed", oldFile.getAbsolutePath() + ", " + newFile.getAbsolutePath());
				bRenameFailed = true;
			}
		}

		// A new entry gets the path the recording has now: the old one when the rename failed.
		if (meta.getFileName() == null) {
			meta.setFileName((bRenameFailed ? oldFile : newFile).getAbsolutePath());
		}

		wikiTag.onCommit();
		meta.setTags(wikiTag.getTags());
		
		dbHelper.putFileMetaInfo(meta);

		Actions.updateID3(activity, newFile, audioSetting, meta);
		
		// The listener gets the file the recording now lives at: the old one if the rename failed.
		if (listener != null) listener.edit(oldFile, bRenameFailed ? oldFile : newFile);
	}
	
	private String getInputFilename() {
		// Trimming keeps surrounding spaces out of the name, so " memo " is checked and saved as
		// "memo".
		return filenameInput.getText().toString().trim();
	}
	
	private int checkPath() {
		String strFN = getInputFilename();
		// The candidate file is built in the recording's folder with the current extension; for an
		// empty name it would end in "/.mp3", which is why the empty check comes first.
		File newFile = new File(path + "/" + strFN + "." + audioSetting.getFileExt());
		if ("".equals(strFN)) {
			return R.string.error_file_path_empty;
		} else if (!isFilenameValid(strFN)) {
			return R.string.toast_fileinfo_edit_invalid_filename;
		} else if(newFile.exists() && !newFile.getAbsoluteFile().equals(oldFile.getAbsoluteFile())) {
			return R.string.toast_fileinfo_edit_file_existed;
		} else {
			return 0;
		}
	}
	
	/**
	 * The name is checked again here because OK closes the dialog either way; on failure only a
	 * toast shows and nothing is saved.
	 */
	private void confirmEditing(FileInfoEditListener listener) {
		String strFN = getInputFilename();
		File newFile = new File(path + "/" + strFN + "." + audioSetting.getFileExt());
		
		int nResult = checkPath();
		
		if (nResult != 0) {
			ToastUtils.showToast(activity.getString(nResult), activity);
		} else {
			doSave(newFile, listener);
		}
	}

	/**
	 * Must set audioSetting, oldFile and metaInfo before initView, which reads all three.
	 */
	public void edit(AudioSetting as, File old, final FileInfoEditListener listener) {
		audioSetting = as;
		
		oldFile = old;
		
		dbHelper = new MetadataDAO(activity);
		
		metaInfo = dbHelper.findMetaInfo(old.getAbsolutePath());

		if (metaInfo != null) {
			// Loads the entry's tags into metaInfo so the tag editor can show them.
			dbHelper.fillTags(metaInfo, metaInfo.getId());
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setView(initView());
		dialogBuilder.setCancelable(true);
		dialogBuilder.setPositiveButton(
				activity.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						confirmEditing(listener);
					}
				});
		
		dialogBuilder.setNegativeButton(
				activity.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (listener != null) listener.cancelled(oldFile);
					}
				});
		
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back or outside cancellation reports cancelled just like the Cancel button.
				if (listener != null) listener.cancelled(oldFile);
			}
		});

		// create and show the dialog
		dialogBuilder.show();
	}
}
