/*
 * Shows the user's audio on the space service. A network check picks the error pane or the ready
 * pane, and whether FacebookBridgeActivity holds cached login data picks the login page or the
 * item list. Logging in builds the player view and a SpaceItemListAdapter given this page's
 * listeners and a locked-UI callback. Tapping an item streams its MP3 through an MP3Player made in
 * a background task, and this page, as its DeviceListener, updates the seek bar and play/stop icon
 * on the UI thread. A long press or an item's menu button opens a menu to play, delete, share or
 * open it.
 */
package fox.voice.audiorecorder.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.velnotec.space.client.SpaceAPI;
import com.velnotec.space.client.SpaceAudio;

import fox.midi.utils.ToastUtils;
import fox.voice.audiorecorder.R;
import fox.voice.audiorecorder.actions.Actions;
import fox.voice.audiorecorder.callback.ActivityCallback;
import fox.voice.audiorecorder.callback.FacebookBridgeActivity;
import fox.voice.data.adapter.SpaceItemListAdapter;
import fox.voice.device.DeviceListener;
import fox.voice.device.MP3Player;
import fox.voice.device.PlayerFactory;
import fox.voice.utils.HttpClientUtils;
import fox.voice.utils.TrackerUtils;
import fox.voice.widget.AudioStatusInfoPane;
import fox.voice.widget.IconContextMenu;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SpacePageFragment extends PageFragment implements DeviceListener {

	private View mainView;
	
	private TextView loginBtn;
	private TextView logoutBtn;
	private ImageView userAvatar;
	private TextView userName;
	private LinearLayout loginPage;
	private ListView itemList;
	private ProgressBar spaceLoading;
	private LinearLayout readyPane;
	private LinearLayout lockedUI;	
	private LinearLayout networkErrorPane;
	private TextView quotaBox;

	// audio player related states
	private ImageView actionImage;
	/**
	 * Built once in initEventListeners and handed to each adapter created on login, so they must
	 * exist before checkAccountState(true) runs.
	 */
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	private android.view.View.OnClickListener itemContextMenuListener;
	private SeekBar.OnSeekBarChangeListener seekBarListener;
	private android.view.View.OnClickListener actionImageClickListener;
	private AudioStatusInfoPane audioInfoPane;
	
	private SpaceItemListAdapter adapter;
	/**
	 * Records which state the UI currently shows; checkAccountState rebuilds the UI only when the
	 * requested state differs, so repeated calls with the same value do nothing.
	 */
	private boolean loggedIn;

	private IconContextMenu contextMenu;

	/**
	 * Position captured when the context menu opens; the menu's click handler acts on this index,
	 * not on the selected item.
	 */
	private int contextMenuFileIndex;
	
	/**
	 * Ids given to IconContextMenu and switched on in handleContextMenuClick; the order of the
	 * addItem calls, not these values, sets the display order.
	 */
	private final static int MENU_ACTION_PLAY = 1;
	private final static int MENU_ACTION_SHARE = 2;
	private final static int MENU_ACTION_DELETE = 3;
	private final static int MENU_ACTION_OPEN_URL = 4;
	private MP3Player player;
	private View audioPlayerView;
	/**
	 * Length of the current stream in milliseconds, used as the total whenever progress updates
	 * the pane.
	 */
	private int playerAudioLength;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key presses are never consumed by this page.
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Required for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		mainView = inflater.inflate(R.layout.space_page, null);
		
		loginBtn = (TextView) mainView.findViewById(R.id.loginBtn);
		logoutBtn = (TextView) mainView.findViewById(R.id.logoutBtn);
		userAvatar = (ImageView) mainView.findViewById(R.id.userAvatar);
		userName = (TextView) mainView.findViewById(R.id.userNameText);
		itemList = (ListView) mainView.findViewById(R.id.itemList);
		loginPage = (LinearLayout)mainView.findViewById(R.id.ui_notLogin);
		spaceLoading = (ProgressBar) mainView.findViewById(R.id.spaceProcessing);
		readyPane = (LinearLayout)mainView.findViewById(R.id.panelReadyToGo);
		lockedUI = (LinearLayout)mainView.findViewById(R.id.ui_user_locked);
		networkErrorPane = (LinearLayout)mainView.findViewById(R.id.panelNetworkError);
		quotaBox = (TextView) mainView.findViewById(R.id.quotaText);
		
		// Order matters: listeners must exist before checkState may log in and pass them to the
		// adapter, and initUIState sets loggedIn to false so that cached login data makes
		// checkState build the list.
		initEventListeners();
		initContextMenu();
		initUIState();
		checkState();
		
		return mainView;
	}

	private void checkState() {
		if (HttpClientUtils.isOnline(getActivity()) == false) {
			networkErrorPane.setVisibility(View.VISIBLE);
			readyPane.setVisibility(View.GONE);
			ToastUtils.showToast(R.string.space_label_no_network, getActivity());
		} else {
			networkErrorPane.setVisibility(View.GONE);
			readyPane.setVisibility(View.VISIBLE);
			// Cached login data counts as logged in; no server check is made here.
			checkAccountState(FacebookBridgeActivity.cachedData != null ? true : false);
		}
	}
	
	private void initEventListeners() {
		// retry button
		mainView.findViewById(R.id.btnRetry).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// While still offline the tap does nothing and the error pane stays up.
				if (HttpClientUtils.isOnline(getActivity()) == true) {
					networkErrorPane.setVisibility(View.GONE);
					readyPane.setVisibility(View.VISIBLE);
					checkAccountState(FacebookBridgeActivity.cachedData != null ? true : false);
				}
			}			
		});
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Login data that is already cached skips the login screen.
				if (FacebookBridgeActivity.cachedData != null) {
					checkAccountState(true);
				} else {
					// jump to FacebookBridgeActivity
					ActivityCallback.addCallback(new ActivityCallback.ActivityIntentCallback() {				
						@Override
						public boolean handle(int requestCode, int resultCode, Intent data) {
							// The request code must match the pending code set below; other results
							// are ignored and left to other callbacks.
							if (ActivityCallback.ACTION_FACEBOOK == requestCode) {
								checkAccountState(null != FacebookBridgeActivity.cachedData);
							}
							return false;
						}
					});
					// The host activity class and the pending request code are recorded before the
					// bridge activity starts; the handler above acts only when the request code
					// equals ACTION_FACEBOOK.
					ActivityCallback.setCallbackActivity(getActivity().getClass());
					ActivityCallback.setPendingIntentRequestCode(ActivityCallback.ACTION_FACEBOOK);
					Intent i = new Intent(getActivity(), FacebookBridgeActivity.class);
					getActivity().startActivity(i);
				}
			}

		});
		
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bridge activity is started with a logout extra, while the cached data is
				// cleared here at once so the page drops to the logged-out UI without waiting for
				// it.
				Intent i = new Intent(getActivity(), FacebookBridgeActivity.class);
				i.putExtra("logout", true);
				getActivity().startActivity(i);
				FacebookBridgeActivity.cachedData = null;
				checkAccountState(false);
			}
		});
		
		itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				playSpaceAudio(position);
			}			
		};

		itemLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				showContextMenu(pos);
				return true;
			}			
		};

		// Expects each row button's tag to hold its row position as an Integer; any other tag type
		// would throw ClassCastException.
		itemContextMenuListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContextMenu((Integer)v.getTag());
			}
		};
		
		// Makes the seek bar read-only: a drag by the user is undone by restoring the progress
		// saved when the touch began, so a stream cannot be seeked.
		seekBarListener = new SeekBar.OnSeekBarChangeListener() {
			private int originalProgress;

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				originalProgress = seekBar.getProgress();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					seekBar.setProgress(originalProgress);
				}
			}
		};
		
		// Toggles play and stop for the selected item; before any stream has been started there is
		// no player and the tap is ignored.
		actionImageClickListener = new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (SpacePageFragment.this.player != null) {
					if (SpacePageFragment.this.player.isPlaying() == false) {
						SpacePageFragment.this.playSpaceAudio();
					} else {
						SpacePageFragment.this.stopPlaying();
					}
				}
			}
		};
	}

	/**
	 * The listener forwards the chosen MENU_ACTION id to handleContextMenuClick.
	 */
	private void initContextMenu() {
		contextMenu = new IconContextMenu(getActivity());
		contextMenu.addItem(getResources(), R.string.menu_play, R.drawable.menu_play, MENU_ACTION_PLAY);
		contextMenu.addItem(getResources(), R.string.menu_delete, R.drawable.delete_audio, MENU_ACTION_DELETE);
		contextMenu.addItem(getResources(), R.string.space_menu_share_url, R.drawable.menu_share, MENU_ACTION_SHARE);
		contextMenu.addItem(getResources(), R.string.space_open_url, R.drawable.share_to_space, MENU_ACTION_OPEN_URL);
		contextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {
				handleContextMenuClick(menuId);
			}
		});
	}

	private void playSpaceAudio(int index) {
		Object itemObj = adapter.getItem(index);
		// Positions with no item or with a row that is not SpaceAudio are ignored; otherwise the
		// row is marked selected so the no-argument playSpaceAudio can replay it later.
		if (itemObj != null && itemObj instanceof SpaceAudio) {
			adapter.setSelectedIndex(index);
			SpaceAudio audio = (SpaceAudio) itemObj;
			TrackerUtils.trackEvent("Space", "Remote Play", audio.getTiny());
			playSpaceAudio(audio);
		}
	}
	
	private synchronized void stopPlaying() {
		if (player != null) {
			player.stop();
			
		}		
	}

	private void playSpaceAudio(final SpaceAudio audio) {
		// Streaming is refused with a toast on API level 7 and below.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
			ToastUtils.showToast(R.string.space_error_stream_is_not_supported, getActivity());
			return;
		}
		AsyncTask<Void, Void, Boolean> playAudio = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				// The old player is detached first so its late callbacks cannot update the pane
				// for the new item.
				if (player != null) {
					player.setDeviceListener(null);
				}
				audioInfoPane.setFilename(audio.getFilename());
				// Seconds to milliseconds, truncated by the int cast: 3.2 s gives 3200.
				playerAudioLength = (int)(audio.getLength() * 1000);
				spaceLoading.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// play audio from network stream
				if (player != null) {
					// Stopping and replacing the player happens off the UI thread, through the
					// synchronized stopPlaying.
					stopPlaying();
				}

				player = (MP3Player)PlayerFactory.createMP3Player();
				player.setDeviceListener(SpacePageFragment.this);
				
				Boolean opened = false;
				try {
					// Opens the network stream from offset 0; an IOException makes the task report
					// false.
					player.play(audio.getMP3Url(), 0);
					opened = true;
				} catch (IOException e) {
					ToastUtils.showToast(R.string.space_error_bad_server_file, getActivity());
				}
				
				return opened;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				// On failure the new player is detached, the spinner hidden and the pane reset to
				// the item's name; on success the spinner stays until the first progress callback
				// hides it.
				if (!result) {
					player.setDeviceListener(null);
					spaceLoading.setVisibility(View.GONE);
					audioInfoPane.reset(audio.getFilename());
				}
			}
			
		};
		
		playAudio.execute();
	}

	/**
	 * Replays the item last marked selected; does nothing when none is selected.
	 */
	private void playSpaceAudio() {
		SpaceAudio itemObj = adapter.getSelectedObject();
		if (itemObj != null) {
			playSpaceAudio(itemObj);
		}
	}
	
	private void sendSpaceAudio(int index) {
		Object itemObj = adapter.getItem(index);
		if (itemObj != null && itemObj instanceof SpaceAudio) {
			SpaceAudio audio = (SpaceAudio) itemObj;
			TrackerUtils.trackEvent("Space", "Share Url", audio.getTiny());
			Actions.sendUrl(getActivity(), audio.getUrl());
		}
	}

	private void deleteSpaceAudio(final int index) {
		Object itemObj = adapter.getItem(index);
		if (itemObj != null && itemObj instanceof SpaceAudio) {
			final SpaceAudio audio = (SpaceAudio) itemObj;
			TrackerUtils.trackEvent("Space", "Delete Share", audio.getTiny());
			AsyncTask<Void, Integer, JSONObject> deleteTask = new AsyncTask<Void, Integer, JSONObject>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					spaceLoading.setVisibility(View.VISIBLE);
				}
				
				@Override
				protected JSONObject doInBackground(Void... arg0) {
					
					// Runs off the UI thread with the cached access token, so it requires login
					// data to still be cached.
					return SpaceAPI.deleteAudio(FacebookBridgeActivity.cachedData.accessToken, audio.getTiny());
				}

				@Override
				protected void onPostExecute(JSONObject result) {
					super.onPostExecute(result);
					try {
						// A result of ok removes the row and passes the quota and used values from
						// the same response to the adapter; any other result shows a failure
						// toast, and a JSONException only prints its stack trace, after which the
						// spinner is hidden.
						String resultText = result.getString("result");
						if ("ok".equals(resultText)) {
							adapter.removeItem(index, result.getInt("quota"), result.getInt("used"));
							ToastUtils.showToast(R.string.space_msg_audio_removed, SpacePageFragment.this.getActivity());
						} else {
							ToastUtils.showToast(R.string.space_msg_audio_remove_failed, SpacePageFragment.this.getActivity());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					spaceLoading.setVisibility(View.GONE);
				}
				
			};
			deleteTask.execute();
		}
	}

	private void openSpaceAudio(int index) {
		Object itemObj = adapter.getItem(index);
		if (itemObj != null && itemObj instanceof SpaceAudio) {
			SpaceAudio audio = (SpaceAudio) itemObj;
			TrackerUtils.trackEvent("Space", "Open Web", audio.getTiny());
			Actions.openUrl(getActivity(), audio.getUrl());
		}
	}

	/**
	 * Every action uses the index captured by showContextMenu; unknown ids match no case and do
	 * nothing.
	 */
	private void handleContextMenuClick(int item) {
		switch (item) {
		case MENU_ACTION_PLAY:
			playSpaceAudio(contextMenuFileIndex);
			break;
		case MENU_ACTION_DELETE:
			deleteSpaceAudio(contextMenuFileIndex);
			break;
		case MENU_ACTION_SHARE:
			sendSpaceAudio(contextMenuFileIndex);
			break;
		case MENU_ACTION_OPEN_URL:
			openSpaceAudio(contextMenuFileIndex);
			break;
		}
	}

	private void showContextMenu(int pos) {
		// The index is stored before the type check, so a later menu action uses this position.
		contextMenuFileIndex = pos;
		Object itemObj = adapter.getItem(pos);
		if (itemObj != null && itemObj instanceof SpaceAudio) {
			// The menu is built for this item, with its images from the shared loader.
			Dialog dlg = contextMenu.createMenu(getString(R.string.space_operation_menu_title),
					(SpaceAudio)itemObj, getSharedImageLoader());
			dlg.show();
		}
	}
	
	/**
	 * The player view is inflated on its own and handed to the adapter, which decides where it
	 * appears; a fresh one is built on each login.
	 */
	private void initAudioPlayer() {
		// space_player_view
		audioPlayerView = ((LayoutInflater)getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.space_player_view, null);
		audioInfoPane = new AudioStatusInfoPane(audioPlayerView, seekBarListener);
		// Starts with an empty file name until an item is played.
		audioInfoPane.reset("");
		audioInfoPane.setAudioSizeTextColor(Color.GRAY);
		actionImage = (ImageView)audioPlayerView.findViewById(R.id.actionImage);
		actionImage.setImageResource(R.drawable.play_audio);
		actionImage.setOnClickListener(actionImageClickListener);
	}

	private void initUIState() {		
		itemList.setVisibility(View.GONE);
		loginPage.setVisibility(View.VISIBLE);
		logoutBtn.setVisibility(View.GONE);
		lockedUI.setVisibility(View.GONE);
		userName.setText(R.string.label_not_login);
		userAvatar.setImageResource(R.drawable.default_photo);
		itemList.setAdapter(null);
		loggedIn = false;
	}
	
	/**
	 * With in true (which needs cached login data) it clears the quota text, shows the list and
	 * logout button, fills in name and avatar, and builds a new player view and adapter; with
	 * false it returns to initUIState.
	 */
	private void checkAccountState(boolean in) {
		if (loggedIn != in) {
			if (!in) {
				initUIState();
			} else {
				quotaBox.setText("");
				itemList.setVisibility(View.VISIBLE);
				loginPage.setVisibility(View.GONE);
				logoutBtn.setVisibility(View.VISIBLE);
				lockedUI.setVisibility(View.GONE);
				userName.setText(R.string.fb_retriving_data);
				queryUserInfo();
				
				initAudioPlayer();
				
				adapter = new SpaceItemListAdapter(
						getActivity(), 
						FacebookBridgeActivity.cachedData.accessToken, 
						getSharedImageLoader(),
						audioPlayerView,
						quotaBox,
						itemClickListener,
						itemLongClickListener,
						itemContextMenuListener,
						// shows the locked UI when the account is locked
						new Runnable() {
							@Override
							public void run() {
								showLockedUI();
							}
						});
				// The click listener is set on the list as well as given to the adapter.
				itemList.setOnItemClickListener(itemClickListener);
				itemList.setAdapter(adapter);
			}
			// Set last, so a later call with the same value is skipped.
			loggedIn = in;
		}
	}

	private void queryUserInfo() {
		userName.setText(FacebookBridgeActivity.cachedData.userName);
		getSharedImageLoader().displayImage(FacebookBridgeActivity.cachedData.avatar, userAvatar);
	}
	
	/**
	 * Run by the adapter through the Runnable passed at login; the logout button stays visible so
	 * a locked user can sign out.
	 */
	private void showLockedUI() {
		itemList.setVisibility(View.GONE);
		loginPage.setVisibility(View.GONE);
		logoutBtn.setVisibility(View.VISIBLE);
		lockedUI.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDestroy() {
		// A stream still playing would go on without this page and keep calling it.
		if (player != null) {
			// The listener is removed before stopping so no further player callbacks reach this
			// page.
			player.setDeviceListener(null);
			stopPlaying();
		}
		if (adapter != null) {
			adapter.stopListening();
		}
		super.onDestroy();
	}
	
	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		// reset button status
		if (adapter != null) {
			// Redraws rows when the page is shown or hidden, then syncs the login state, since the
			// static cached data may have changed while the page was inactive.
			adapter.notifyDataChangedInUIThread();
		}
		checkAccountState(FacebookBridgeActivity.cachedData != null ? true : false);
	}
	
	@Override
	public void progress(Object sender, final long ms, long total, long fileSize) {
		// Device callbacks may arrive off the UI thread, so UI work is posted to the activity, and
		// it is skipped once the fragment has no activity.
		final Activity act = getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The pane gets the total length from the item's metadata, 0 as the second
					// argument and the current position ms; the first progress call also hides the
					// loading spinner.
					audioInfoPane.setAudioInfo(playerAudioLength,
							0, ms);
					spaceLoading.setVisibility(View.GONE);
				}
				
			});
		}
	}
	
	@Override
	public void end(Object sender, Throwable e) {
		final Activity act = getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Back to the play icon when the stream ends, with or without an error.
					actionImage.setVisibility(View.VISIBLE);
					actionImage.setImageResource(R.drawable.play_audio);										
				}
				
			});
		}
	}
	
	@Override
	public void showAudioViz(Object sender, byte[] data, int size) {
		
	}
	@Override
	public void start(Object sender) {
		final Activity act = getActivity();
		if (act != null) {
			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					actionImage.setVisibility(View.VISIBLE);
					actionImage.setImageResource(R.drawable.stop_audio);
					audioInfoPane.setSeekbarVisibility(View.VISIBLE);
					// The seek bar is shown but disabled while streaming.
					audioInfoPane.setSeekbarEnabled(false);
				}
				
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem reloadMenu = menu.add(R.string.space_menu_reload);
		reloadMenu.setIcon(R.drawable.reload);
		reloadMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItem spaceMenu = menu.add(R.string.space_space_mgmt);
		spaceMenu.setIcon(R.drawable.share_to_space);
		spaceMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Items are matched by their title text, since they are added without ids.
		if (getString(R.string.space_space_mgmt).equals(item.getTitle())) {
			handled = true;
			Actions.openUrl(getActivity(), "http://portal.example/ui/ui.user.mgmt.php");
		} else if (getString(R.string.space_menu_reload).equals(item.getTitle())) {
			handled = true;
			// The list is visible only after login has built the adapter and while the account is
			// not locked, so the adapter is not null here.
			if (itemList.getVisibility() == View.VISIBLE) {
				adapter.reload();
			}
		}
		
		// Items not matched above fall back to the default handling.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
}
