/*
 * Lists the recordings in the storage folder, plays one at a time through a Player, and offers
 * per-file actions plus a multiple-selection mode for batch delete and batch edit. onCreateView
 * calls initListeners first because the info pane and the list adapter are built with those
 * listener fields. When no storage folder is set, it shows an error dialog and returns early,
 * leaving listAdapter null, so later handlers check for that. Tapping a row goes to playFileItem,
 * which replaces the player and registers this fragment as its DeviceListener, so start, end and
 * progress come back here. contextMenuFileIndex is the state that the long-press menu's actions
 * share.
 */
package fox.voice.audiorecorder.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import fox.midi.utils.DialogUtils;
import fox.midi.utils.ToastUtils;
import fox.voice.audiorecorder.R;
import fox.voice.audiorecorder.actions.Actions;
import fox.voice.audiorecorder.actions.ChangeAudioPhotoAction;
import fox.voice.audiorecorder.actions.FileInfoEditListener;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.AudioSetting;
import fox.voice.data.FileMetaInfo;
import fox.voice.data.TagData;
import fox.voice.data.adapter.AudioFileListAdapter;
import fox.voice.data.adapter.TagListAdapter;
import fox.voice.device.DeviceListener;
import fox.voice.device.Player;
import fox.voice.device.PlayerFactory;
import fox.voice.utils.Constants;
import fox.voice.widget.AudioStatusInfoPane;
import fox.voice.widget.IconContextMenu;
import fox.voice.widget.ShowDialogUtils;

import java.io.File;
import java.io.IOException;

/**
 * Each DeviceListener callback that touches views first checks getActivity() and then posts its
 * work through runOnUiThread.
 */
public class FileListPageFragment extends PageFragment implements DeviceListener {

	private AudioStatusInfoPane infoPane;
	private AudioFileListAdapter listAdapter;
	private ListView list;

	private TextView tagFilter;
	private ImageView actionImage;

	/**
	 * Stays null until the first file is played, is replaced on every playFileItem call, and is
	 * released in onDestroy.
	 */
	private Player player = null;
	private SeekBar.OnSeekBarChangeListener seekBarListener;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	private View.OnClickListener actionImageClickListener;
	private View.OnClickListener fileListMenuClickListener;
	private IconContextMenu contextMenu;
	/**
	 * Adapter position of the file whose context menu was opened last; sendFile, setRingtone,
	 * deleteFile, editFileInfo and shareToSpace each look up their file through this field.
	 */
	private int contextMenuFileIndex;

	private View mainView;
	/**
	 * A single menu item serves as both the multiple-select toggle and the delete-all action; its
	 * current title decides which one onOptionsItemSelected runs.
	 */
	private MenuItem deleteMenu;
	private MenuItem batchEditMenu;

	/**
	 * Ids registered with IconContextMenu.addItem and dispatched in handleContextMenuClick; they
	 * only need to be distinct.
	 */
	private static final int MENU_ACTION_PLAY = 1;
	private static final int MENU_ACTION_SHARE = 2;
	private static final int MENU_ACTION_DELETE = 3;
	private static final int MENU_ACTION_RINGTONE = 4;
	private static final int MENU_ACTION_EDIT_FILEINFO = 5;
	private static final int MENU_ACTION_SPACE_SHARE = 6;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this call, onCreateOptionsMenu is never called and deleteMenu and batchEditMenu
		// stay unset.
		setHasOptionsMenu(true);
		mainView = inflater.inflate(R.layout.file_list, null);
		initListeners();
		infoPane = new AudioStatusInfoPane(mainView, seekBarListener);
		infoPane.reset("");
		infoPane.setSeekbarVisibility(View.VISIBLE);

		actionImage = (ImageView) mainView.findViewById(R.id.actionImage);
		actionImage.setImageResource(R.drawable.play_audio);
		actionImage.setOnClickListener(actionImageClickListener);
		tagFilter = (TextView) mainView.findViewById(R.id.tagFilter);
		
		// Returning here skips building the adapter, the context menu and the tag filter click
		// handler, so those stay unset for this view.
		if (Constants.STORAGE_FOLDER_FILE == null) {
			DialogUtils.showErrorDialog(getActivity(), getString(R.string.sdcard_error_dialog_title),
					getString(R.string.sdcard_error_dialog_content), getString(android.R.string.ok));
			return mainView;
		}

		TextView tvFilePath = (TextView) mainView.findViewById(R.id.filePath);
		tvFilePath.setText(getString(R.string.file_path_label) + Constants.STORAGE_FULL_PATH);

		listAdapter = new AudioFileListAdapter(Constants.STORAGE_FOLDER_FILE, getActivity(),
				fileListMenuClickListener, itemClickListener, itemLongClickListener,
				mainView.findViewById(R.id.loading_icon), getSharedImageLoader());

		list = (ListView) mainView.findViewById(R.id.fileList);

		listAdapter.reload(false);

		list.setAdapter(listAdapter);
		// The same click listener is also handed to the adapter above, so taps on the row and taps
		// inside it both start playback.
		list.setOnItemClickListener(itemClickListener);

		initContextMenu();
		initTagFilter();
		
		return mainView;
	}
	
	private void initTagFilter() {
		tagFilter.setText(getString(R.string.tags_default));
		tagFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		tagFilter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTagFilterDialog();
			}
		});
	}
	
	/**
	 * A null tag means no filter: the default label is shown with no icon. A tag marked as wiki
	 * gets a left-side icon.
	 */
	private void fillTagFilter(TagData tg) {
		if (tg == null) {
			tagFilter.setText(getString(R.string.tags_default));
			tagFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else {
			tagFilter.setText(tg.getText());
			if (tg.isWiki()) {
				tagFilter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wiki_icon, 0, 0, 0);
			} else {
				tagFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
	}
	
	private void showTagFilterDialog() {
		final TagData[] tags = createDbHelper().listTags();
		// With no tags in the database, no dialog is shown at all.
		if (tags == null || tags.length == 0) {
			return;
		}
		
		DialogUtils.showListItemDialog(getActivity(), getActivity().getString(R.string.tags_label), 
				new TagListAdapter(tags, getActivity()), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Position 0 clears the filter, and every later position maps one lower into tags,
				// so which 3 selects tags[2].
				if (which == 0) {
					fillTagFilter(null);
					listAdapter.setFilter(null);
				} else {
					TagData choosed = tags[which - 1];
					fillTagFilter(choosed);
					listAdapter.setFilter(choosed);
				}
			}
		}, null);
	}
	
	/**
	 * Items appear in the order they are added here; each one carries an id that
	 * handleContextMenuClick switches on.
	 */
	private void initContextMenu() {
		contextMenu = new IconContextMenu(getActivity());
		contextMenu.addItem(getResources(), R.string.menu_play, R.drawable.menu_play,
				MENU_ACTION_PLAY);
		contextMenu.addItem(getResources(), R.string.menu_delete, R.drawable.delete_audio,
				MENU_ACTION_DELETE);
		contextMenu.addItem(getResources(), R.string.menu_space_share, R.drawable.share_to_space,
				MENU_ACTION_SPACE_SHARE);
		contextMenu.addItem(getResources(), R.string.menu_share, R.drawable.menu_share,
				MENU_ACTION_SHARE);
		contextMenu.addItem(getResources(), R.string.menu_ringtone, R.drawable.set_as_ringtone,
				MENU_ACTION_RINGTONE);
		contextMenu.addItem(getResources(), R.string.menu_edit_fileinfo, R.drawable.edit_file_info,
				MENU_ACTION_EDIT_FILEINFO);

		contextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {
				handleContextMenuClick(menuId);
			}
		});
	}

	private void showContextMenu(int pos) {
		// The position is stored before the dialog opens, so the later menu click acts on this
		// row. A null item opens no menu.
		contextMenuFileIndex = pos;
		final AudioFileListAdapter.TypedFile tf = (AudioFileListAdapter.TypedFile) listAdapter.getItem(contextMenuFileIndex);
		if (tf != null) {
			Dialog dlg = contextMenu.createMenu(getString(R.string.menu_title), tf.file, tf.type,
					new ChangeAudioPhotoAction.ChangePhotoActionListener() {
						
						@Override
						public void photoUpdated(File file, File photo) {
							// A changed photo only needs the rows redrawn, not a reload from disk.
							// A cancel needs no action.
							listAdapter.notifyDataSetChanged();
							Log.d("Pref", "photo updated");
						}
						
						@Override
						public void cancelled(File oldFile) {
							
						}
					});
			dlg.show();
		}
	}

	private void sendFile(int idx) {
		final AudioFileListAdapter.TypedFile tf = (AudioFileListAdapter.TypedFile) listAdapter.getItem(contextMenuFileIndex);
		if (tf != null) {
			Actions.sendFile(tf.type, tf.file, getActivity());
		}
	}

	private void setRingtone(int idx) {
		final AudioFileListAdapter.TypedFile tf = (AudioFileListAdapter.TypedFile) listAdapter.getItem(contextMenuFileIndex);
		if (tf != null) {
			Actions.setRingtone(tf.type, tf.file, getActivity());
		}
	}

	private void deleteFile(final int idx) {
		final AudioFileListAdapter.TypedFile tf = (AudioFileListAdapter.TypedFile) listAdapter.getItem(contextMenuFileIndex);
		if (tf != null) {
			DialogUtils.showConfirmationDialog(getActivity(), getActivity().getString(R.string.dialog_title_delete),
					getActivity().getString(R.string.dialog_desc_delete) + "\n" + tf.file.getName(),
					getActivity().getString(R.string.delete_audio), new Runnable() {

						@Override
						public void run() {
							// Removal uses idx, which handleContextMenuClick passes as
							// contextMenuFileIndex. checkSelection then stops playback if the
							// selected file no longer exists.
							listAdapter.deleteItem(idx);
							checkSelection();
						}
					}, null);
		}
	}

	private void editFileInfo(int idx) {
		final AudioFileListAdapter.TypedFile tf = (AudioFileListAdapter.TypedFile) listAdapter.getItem(contextMenuFileIndex);
		if (tf != null) {
			Actions.editFileInfo(tf.type, tf.file, getActivity(), new FileInfoEditListener() {

				@Override
				public void edit(File oldFile, File newFile) {
					// update typed file
					tf.file = newFile;
					// update basic info
					if (oldFile.getName().equals(infoPane.getFilename())) {
						infoPane.setFilename(newFile.getName());
					}
					listAdapter.reload(false);
				}
				
				@Override
				public void cancelled(File oldFile) {
					listAdapter.reload(false);
				}
			});
		}
	}

	private void shareToSpace() {
		final AudioFileListAdapter.TypedFile tf = (AudioFileListAdapter.TypedFile) listAdapter.getItem(contextMenuFileIndex);
		if (tf != null) {
			// Only MP3 files up to 30 * 1024 * 1024 = 31,457,280 bytes can be shared; anything
			// else shows a toast and stops.
			if (tf.type.fileType != AudioSetting.FileType.MP3) {
				ToastUtils.showToast(R.string.space_mp3_limited, this.getActivity());
				return;
			}
			if (tf.file.length() > 30 * 1024 * 1024) {
				ToastUtils.showToast(R.string.space_size_limited, this.getActivity());
				return;
			}
			FileMetaInfo meta = findFileMeta(tf.file, true);
			// When no stored metadata is found, metadata is rebuilt from the file itself, so the
			// share always gets a non-null meta.
			if (meta == null) {
				meta = FileMetaInfo.reconstructFromFile(tf.file, tf.type);
			}
			Actions.shareFileToSpace(getActivity(), tf.file, tf.type, meta);
		}
	}

	private void handleContextMenuClick(int item) {
		// Unknown ids fall through to default and do nothing.
		switch (item) {
		case MENU_ACTION_PLAY:
			playFileItem(contextMenuFileIndex);
			break;
		case MENU_ACTION_SHARE:
			sendFile(contextMenuFileIndex);
			break;
		case MENU_ACTION_RINGTONE:
			setRingtone(contextMenuFileIndex);
			break;
		case MENU_ACTION_DELETE:
			deleteFile(contextMenuFileIndex);
			break;
		case MENU_ACTION_EDIT_FILEINFO:
			editFileInfo(contextMenuFileIndex);
			break;
		case MENU_ACTION_SPACE_SHARE:
			shareToSpace();
			break;
		default:
			break;
		}
	}

	private void showFileCorruptedDialog() {
		// Confirming removes the audio's image, its metadata row and the file itself, then clears
		// the selection and reloads the list. Declining only resets the pane.
		ShowDialogUtils.showFileCorruptedDialog(getActivity(), listAdapter.getSelectedFile().file,
				new Runnable() {
					//confirm delete
					@Override
					public void run() {
						final File fiDelete = listAdapter.getSelectedFile().file;
						AudioPhotoDAO.deleteAudioImage(fiDelete);
						createDbHelper().deleteFileMetaInfo(fiDelete.getAbsolutePath());
						fiDelete.delete();
						listAdapter.setSelectedFileName(null);
						listAdapter.reload(false);
						
					}
				},
				new Runnable() {

					@Override
					public void run() {
						FileListPageFragment.this.resetState();
					}
				}
				);
	}

	private void resetState() {
		// A detached fragment has no activity to post to, so the reset is skipped.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				infoPane.reset("");
				infoPane.setSeekbarVisibility(View.VISIBLE);
				// The play/stop button is hidden until a player's start or end callback shows it
				// again.
				actionImage.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Synchronized with stopPlaying so that start and stop do not interleave. startMS is the
	 * seek bar position. It resets the pane when there is no player or no selection.
	 */
	private synchronized void play(int startMS) {
		// With no player or no selection, the pane is reset instead. A file the player cannot open
		// (IOException) is treated as corrupted and offered for deletion.
		if (player == null || listAdapter.getSelectedFile() == null) {
			resetState();
			return;
		}
		infoPane.setSeekbarEnabled(true);
		try {
			player.play(listAdapter.getSelectedFile().file, startMS);
		} catch (IOException e) {
			e.printStackTrace();
			showFileCorruptedDialog();
		}
	}

	private synchronized void stopPlaying() {
		if (player != null) {
			player.stop();
		}
	}

	/**
	 * The order matters: select the row, show its name, stop and free the old player, create a
	 * player for the file's type, register the listener, then play from 0 ms. The freshly created
	 * player is assumed to be non-null.
	 */
	private void playFileItem(int idx) {
		listAdapter.setSelectedIndex(idx);
		infoPane.setFilename(listAdapter.getSelectedFile().file.getName());
		stopPlaying();
		if (player != null) {
			player.freeResource();
		}
		player = PlayerFactory.createPlayer(listAdapter.getSelectedFile().type);
		player.setDeviceListener(this);
		play(0);
	}

	private void initListeners() {

		seekBarListener = new SeekBar.OnSeekBarChangeListener() {

			// Records whether playback was running when the drag started, so releasing the bar
			// resumes at the new position only in that case and then clears the flag.
			private boolean lastPlaying = false;

			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
				// Every seek bar change, whether from the user or not, is routed to progress()
				// with the bar's max as the total and the file's byte length, or 0 when nothing is
				// selected.
				if (player != null) {
					progress(
							seekBar,
							value,
							seekBar.getMax(),
							listAdapter.getSelectedFile() == null ? 0 : (int) listAdapter
									.getSelectedFile().file.length());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (player != null && player.isPlaying()) {
					lastPlaying = true;
					stopPlaying();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (player != null) {
					if (lastPlaying) {
						play(seekBar.getProgress());
					}
					lastPlaying = false;
				}
			}
		};

		itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playFileItem(position);
			}
		};

		itemLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				showContextMenu(pos);
				return true;
			}
		};

		actionImageClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles playback: when stopped, it resumes from the pane's current progress;
				// when playing, it stops. It does nothing before a player exists.
				if (player != null) {
					if (!player.isPlaying()) {
						play(infoPane.getProgress());
					} else {
						stopPlaying();
					}
				}
			}
		};

		fileListMenuClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The row's position is read from the clicked view's tag as an Integer.
				showContextMenu((Integer) view.getTag());
			}
		};
	}

	/**
	 * Visualisation data is ignored on this page.
	 */
	@Override
	public void showAudioViz(Object sender, byte[] data, int size) {
	}

	@Override
	public void start(Object sender) {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				actionImage.setVisibility(View.VISIBLE);
				actionImage.setImageResource(R.drawable.stop_audio);
			}
		});
	}

	@Override
	public void end(Object sender, Throwable error) {
		if (getActivity() == null) {
			return;
		}
		if (error != null) {
			// Any error during playback is shown as a toast before the button is switched back to
			// play.
			ToastUtils.showToast(getString(R.string.device_error_message), getActivity());
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				actionImage.setVisibility(View.VISIBLE);
				actionImage.setImageResource(R.drawable.play_audio);
			}
		});
	}
	
	@Override
	public void progress(Object sender, final long ms, final long total, final long fileSize) {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Within 100 ms of the end, the position is shown as 0, so a finished track reads
				// as reset; for example, total 60000 with ms 59950 shows 0.
				if (total - ms < 100){
					infoPane.setAudioInfo(total, fileSize, 0);
				} else {
					infoPane.setAudioInfo(total, fileSize, ms);
				}
			}
		});
	}
	
	private void updateMultipleState(boolean multipleMode) {
		// Without a storage folder onCreateView built no list, so there is nothing to select.
		if (listAdapter == null) {
			return;
		}
		// In multiple mode, the delete item turns into delete-all and the batch-edit item appears;
		// otherwise both go back to the toggle state.
		if (multipleMode) {
			deleteMenu.setTitle(R.string.file_list_delete_all);
			deleteMenu.setIcon(R.drawable.delete_audio);
		} else {
			deleteMenu.setTitle(R.string.file_list_multiple_select);
			deleteMenu.setIcon(R.drawable.multiple_select);
		}
		batchEditMenu.setVisible(multipleMode);
		listAdapter.setMultipleChoiceMode(multipleMode);
	}
	
	private void checkSelection() {
		// Runs after deletions. If the selection is gone or its file is missing, the listener is
		// cleared before stopping, so that player sends no more callbacks here, and the pane is
		// reset.
		if (listAdapter.getSelectedFile() == null
				|| !listAdapter.getSelectedFile().file.exists()) {
			if (player != null && player.isPlaying()) {
				player.setDeviceListener(null);
				stopPlaying();
			}
			resetState();
		}
	}
	
	private void deleteFiles() {
		// Does anything only in multiple mode. An empty selection, or a cancelled confirmation,
		// leaves that mode. A confirmed delete keeps the mode on.
		if (listAdapter.isMultipleChoiceMode()) {
			final int nCount = listAdapter.getSelectedFiles().length;
			if (nCount == 0) {
				// nothing selected
				updateMultipleState(false);
				return;
			}
			DialogUtils.showConfirmationDialog(getActivity(),
					getActivity().getString(R.string.dialog_title_delete),
					getActivity().getString(R.string.dialog_desc_delete)
							+ "\n" + nCount + " files",
					getActivity().getString(R.string.delete_audio), new Runnable() {
						@Override
						public void run() {
							listAdapter.deleteSeletedItems();
							checkSelection();
						}
					}, new Runnable() {
					
						@Override
						public void run() {
							updateMultipleState(false);
						}
					});
		}
	}
	
	private void updateFilesInfo() {
		final AudioFileListAdapter.TypedFile[] selected = listAdapter.getSelectedFiles();
		// With nothing selected, it just leaves multiple mode. After a saved batch edit, the pane
		// is reset, the mode is left and the list is reloaded.
		if (selected.length == 0) {
			updateMultipleState(false);
			return;
		}
		Actions.multipleUpdate(selected, getActivity(), new FileInfoEditListener() {

			@Override
			public void edit(File oldFile, File newFile) {
				resetState();
				updateMultipleState(false);
				listAdapter.reload(false);
			}
			
			@Override
			public void cancelled(File oldFile) {
				updateMultipleState(false);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both items are identified later only by their titles, not by ids.
		deleteMenu = menu.add(R.string.file_list_multiple_select);
		deleteMenu.setIcon(R.drawable.multiple_select);
		deleteMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		batchEditMenu = menu.add(R.string.menu_edit_fileinfo);
		batchEditMenu.setIcon(R.drawable.edit_file_info);
		batchEditMenu.setVisible(false);
		batchEditMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dispatch compares titles, so the three strings must differ. The delete item's title, set
		// by updateMultipleState, decides whether it toggles the mode or deletes.
		if (getString(R.string.file_list_multiple_select).equals(item.getTitle())) {
			updateMultipleState(true);
		} else if (getString(R.string.file_list_delete_all).equals(item.getTitle())) {
			deleteFiles();
		} else if (getString(R.string.menu_edit_fileinfo).equals(item.getTitle())) {
			updateFilesInfo();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves every key press unhandled by this page.
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the selected file's absolute path under "selectedFileName"; nothing in this class
		// reads it back.
		if (listAdapter != null && listAdapter.getSelectedFile() != null) {
			outState.putString("selectedFileName",
					listAdapter.getSelectedFile().file.getAbsolutePath());
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reattaching after the view exists reloads the list; before onCreateView, listAdapter is
		// still null and nothing happens.
		if (listAdapter != null) {
			listAdapter.reload(false);
		}
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		if (active) {
			// The reload runs 1000 ms later and only if the page is still active, so swiping
			// quickly past this page skips it.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (isActive() && listAdapter != null) {
						listAdapter.reload(false);
					}
				}
			}, 1000);
		} else if (listAdapter != null && listAdapter.isMultipleChoiceMode()) {
			// Leaving the page turns multiple-choice mode off, restores the delete item's title
			// and icon and hides the batch-edit item.
			deleteMenu.setTitle(R.string.file_list_multiple_select);
			deleteMenu.setIcon(R.drawable.multiple_select);
			batchEditMenu.setVisible(false);
			listAdapter.setMultipleChoiceMode(false);
		}
	}
	
	@Override
	public void onDestroy() {
		if (player != null) {
			// The listener is cleared first so that stopping the player sends no callbacks into a
			// fragment being destroyed; the player is freed either way.
			player.setDeviceListener(null);
			if (player.isPlaying()){
				player.stop();
			}
			player.freeResource();
		}
		super.onDestroy();
	}
}
