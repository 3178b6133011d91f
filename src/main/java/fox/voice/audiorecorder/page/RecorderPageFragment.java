/*
 * Runs the recorder page, which records audio through a bound RecorderService and plays back the
 * most recent recording. Two fields decide what the page is doing. recordingFile is set while a
 * recording is being written, and fileWave is set once a finished file can be played. The big
 * action button picks record, stop, play or stop-playing from those two fields and isRecording().
 * The service and the player report back through the DeviceListener callbacks start, progress,
 * showAudioViz and end. end() turns the finished recording into fileWave, writes its metadata on a
 * worker thread, and unbinds and stops the service. Binding is asynchronous, so any work that
 * needs the service is queued as recordCallback and runs in onServiceConnected.
 */
package fox.voice.audiorecorder.page;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.velnotec.sound.meter.spl.SPLAsyncTask;
import com.velnotec.sound.meter.widget.AudioViz;

import fox.midi.utils.DialogUtils;
import fox.midi.utils.ToastUtils;
import fox.voice.audiorecorder.R;
import fox.voice.audiorecorder.actions.Actions;
import fox.voice.audiorecorder.actions.ChangeAudioPhotoAction;
import fox.voice.audiorecorder.actions.FileInfoEditListener;
import fox.voice.audiorecorder.service.RecorderService;
import fox.voice.audiorecorder.service.RecorderServiceUtils;
import fox.voice.audiorecorder.settings.PrefSettings;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.AudioSetting;
import fox.voice.data.FileMetaInfo;
import fox.voice.data.adapter.AudioSettingsAdapter;
import fox.voice.device.DeviceListener;
import fox.voice.device.Player;
import fox.voice.device.PlayerFactory;
import fox.voice.device.Recorder;
import fox.voice.utils.AudioUtils;
import fox.voice.utils.Constants;
import fox.voice.widget.AudioStatusInfoPane;
import fox.voice.widget.IconContextMenu;
import fox.voice.widget.LoadingProgressDialog;
import fox.voice.widget.ShowDialogUtils;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the DeviceListener for both the player and the recorder service. The callbacks post
 * their view changes through runOnUiThread, so they can be invoked from any thread.
 */
public class RecorderPageFragment extends PageFragment implements
        DeviceListener {

    /**
     * Passed to setCaliberation on each SPLAsyncTask that createSPLCalcTask builds.
     */
    private static final double CALI_DEFAULT = -90;
    /**
     * Item ids given to IconContextMenu in initContextMenu and dispatched in
     * handleContextMenuClick. They only need to be distinct from one another.
     */
    private static final int MENU_ACTION_DELETE = 3;
    private static final int MENU_ACTION_EDIT_FILEINFO = 5;
    private static final int MENU_ACTION_NEW = 1;
    private static final int MENU_ACTION_RINGTONE = 4;
    private static final int MENU_ACTION_SHARE = 2;
    private static final int MENU_ACTION_SPACE_SHARE = 6;
    private ImageView actionImage;
    private ImageView audioPicture;
    private TextView audioPictureCover;
    private TextView audioTypeText;
    private AudioViz audioViz;
    private IconContextMenu contextMenu;
    private LinearLayout dummyContainer;
    private TextView filePath;
    private ImageView fileFormatIcon;
    private AudioStatusInfoPane infoPane;
    private ToggleButton liveRecordingBtn;
    /**
     * The file being written by the current recording. It is non-null from record() until
     * recorderEnd, newAudio or a delete clears it. end() relies on it being non-null to know that
     * a recorder's end belongs to this page's recording.
     */
    private File recordingFile = null;
    /**
     * The finished recording used for playback and for the file actions. While it is null the
     * action button records instead of playing, and the menu actions do nothing.
     */
    private File fileWave = null;
    private LoadingProgressDialog loadingListener;
    private View mainView;
    /**
     * Rebuilt by initAudioSetting whenever the setting changes, because PlayerFactory chooses the
     * player from the setting.
     */
    private Player player = null;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use checks it
     * first.
     */
    private RecorderService recorderService;
    /**
     * True from newAudio until record, stopRecording, stopPlaying or start clears it. end() reads
     * it to drop fileWave and show the record icon instead of the play icon.
     */
    private boolean newAudioClicked = false;
    /**
     * Limits the "recording locked" toast in isPageUndetachable to once per recording; record()
     * resets it.
     */
    private boolean lockedToastShown = false;
    private ImageView secondButton;
    private ImageButton settingButton;
    private AudioSetting setting;
    /**
     * Set by startRecorderService, and cleared after unbinding in recorderEnd and on disconnect.
     * Unbinding is only attempted while it is true.
     */
    private boolean serviceBound = false;
    /**
     * The single pending action that needs the connected service.
     */
    private Runnable recordCallback = null;
    // manages the binding state
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Runs the queued action once the binder is available, then clears it so a later
            // connection cannot replay it.
            recorderService = ((RecorderService.RecorderBinder) service)
                    .getService();
            if (recordCallback != null) {
                recordCallback.run();
                recordCallback = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Because recorderService is cleared first, the stopRecording call below only resets
            // the views and the SPL task.
            recorderService = null;
            serviceBound = false;
            stopRecording();
        }
    };
    /**
     * Built in initListeners before AudioStatusInfoPane is constructed, because the pane's
     * constructor takes it.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    /**
     * Replaced by createSPLCalcTask, started when the recorder starts, fed buffers in showAudioViz
     * and halted in hideAudioViz.
     */
    private SPLAsyncTask splCalcTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The main view is inflated and wired only once. On later calls it is detached from the
        // previous wrapper, because a view can be added to only one parent.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.recorder, null);
            actionImage = ((ImageView) mainView.findViewById(R.id.actionImage));
            audioViz = (AudioViz) mainView.findViewById(R.id.audioViz);
            audioTypeText = (TextView) mainView.findViewById(R.id.audioTypeTex);
            settingButton = (ImageButton) mainView
                    .findViewById(R.id.configButton);
            fileFormatIcon = (ImageView) mainView.findViewById(R.id.fileFormat);
            liveRecordingBtn = (ToggleButton) mainView
                    .findViewById(R.id.headsetToggle);
            filePath = (TextView) mainView.findViewById(R.id.filePath);
            secondButton = (ImageView) mainView
                    .findViewById(R.id.secondButton);
            audioPicture = (ImageView) mainView
                    .findViewById(R.id.audioPicture);
            audioPictureCover = (TextView) mainView
                    .findViewById(R.id.audioPictureCover);
            actionImage.setImageResource(R.drawable.record_audio_large);
            initListeners();
            infoPane = new AudioStatusInfoPane(this.mainView,
                    seekBarListener);
            AudioSetting.monoText = getActivity().getString(R.string.text_mono);
            AudioSetting.stereoText = getActivity().getString(
                    R.string.text_stereo);

            // load previous settings
            String savedSettingName = PreferenceManager
                    .getDefaultSharedPreferences(
                            getActivity()).getString("setting_audio_setting",
                            null);
            this.setting = (savedSettingName == null) ? AudioSetting.SUPPORTED_SETTINGS[0]
                    : AudioSetting
                            .getSupportedAudioSetting(savedSettingName);
            audioViz.setShowNoiseMeter(PreferenceManager
                    .getDefaultSharedPreferences(
                            getActivity())
                    .getBoolean("setting_show_noise_meter", true));
            // A saved setting name that matches no supported setting yields null here, so the page
            // falls back to the first supported setting.
            if (this.setting == null) {
                this.setting = AudioSetting.SUPPORTED_SETTINGS[0];
            }
            initEventListener();
            initConfigButton();
            initContextMenu();
            infoPane.setSeekbarVisibility(View.GONE);
            infoPane.reset(getActivity().getString(R.string.empty_msg));
            updateLiveRecordingState();
            // Puts the page into its empty recording state and creates splCalcTask, which
            // hideAudioViz and showAudioViz use afterwards.
            newAudio();
        } else {
            dummyContainer.removeView(mainView);
        }
        // A new wrapper is made on every call so that the reused mainView can be returned inside a
        // fresh parent.
        dummyContainer = new LinearLayout(getActivity());
        dummyContainer
                .setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        dummyContainer.addView(mainView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        return dummyContainer;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreates the player for the current setting before any recording that is still running
        // is reattached.
        initAudioSetting();
        hookRecorderBack();
    }

    /**
     * Does anything only when the service is still running, for example after the view was
     * recreated during a recording. Once connected, it adopts the recorder's setting and file,
     * registers this page as a listener and reattaches the context and loading dialog. It then
     * switches the views to recording mode and restarts the level meter. fileWave is cleared so
     * the action button means stop.
     */
    private void hookRecorderBack() {
        if (RecorderServiceUtils.isRunning(getActivity()))
            startRecorderService(new Runnable() {
                @Override
                public void run() {
                    if (isRecording()) {
                        setting = recorderService.getRecorder().getSetting();
                        recordingFile = recorderService.getRecorder()
                                .getFile();
                        recorderService.addDeviceListener(RecorderPageFragment.this);
                        recorderService.getRecorder().setContext(recorderService);
                        recorderService.getRecorder().setHeavyLoadProgressListener(
                                loadingListener);
                        fileWave = null;
                        actionImage.setImageResource(R.drawable.stop_audio_large);
                        secondButton.setVisibility(View.VISIBLE);
                        createSPLCalcTask();
                        updateAudioTypeBox();
                        updateSecondButtonImage();
                        infoPane.setFilename(recordingFile.getName());
                        splCalcTask.start();
                    }
                }
            });
    }

    private void updateSecondButtonImage() {
        // A paused recorder shows the record icon, since a tap resumes; otherwise the pause icon
        // is shown. recorderService must be non-null here.
        secondButton.setImageResource(recorderService.isPaused() ? R.drawable.record_audio : R.drawable.pause_audio);
    }

    private void updateLiveRecordingState() {
        // The live-recording toggle appears only when the "enable_live_recording" preference is on
        // and a headset is present right now. Its checked state comes from
        // "setting_live_recording", which defaults to the toggle's current state.
        boolean bEnableLR = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getBoolean(
                        "enable_live_recording", false);
        if (bEnableLR && AudioUtils.hasHeadsetNow(getActivity())) {
            liveRecordingBtn.setVisibility(View.VISIBLE);
            liveRecordingBtn.setEnabled(true);
            boolean bChecked = PreferenceManager
                    .getDefaultSharedPreferences(getActivity()).getBoolean(
                            "setting_live_recording",
                            liveRecordingBtn.isChecked());
            liveRecordingBtn.setChecked(bChecked);
        } else {
            liveRecordingBtn.setVisibility(View.GONE);
        }

        filePath.setText(Constants.STORAGE_FULL_PATH);
    }

    private void initListeners() {
        // Passes seek-bar moves to progress() with the bar's maximum as the peak and fileWave's
        // byte length as the total, or 0 when there is no file. Dragging stops playback, and
        // playback resumes from the drop position only if it was playing before.
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {

            // Remembers across one drag whether playback was running when the touch began.
            private boolean lastPlaying = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int value,
                    boolean fromUser) {
                progress(seekBar, value, seekBar.getMax(),
                        fileWave == null ? 0 : (int) fileWave.length());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (player.isPlaying()) {
                    lastPlaying = true;
                    stopPlaying();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (lastPlaying) {
                    play(seekBar.getProgress());
                }
                lastPlaying = false;
            }
        };
        // Toggles pause and resume on the service. The click does nothing until the service has
        // connected.
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorderService != null) {
                    if (recorderService.isPaused())
                        recorderService.resumeRecording();
                    else
                        recorderService.pauseRecording();
                    updateSecondButtonImage();
                }
            }
        });
    }

    private void initConfigButton() {
        // The config button and the format label both open the same format dialog.
        View.OnClickListener showConfig = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfigDialog();
            }
        };
        settingButton.setOnClickListener(showConfig);
        audioTypeText.setOnClickListener(showConfig);
    }

    private void initContextMenu() {
        contextMenu = new IconContextMenu(getActivity());
        // The order of the addItem calls sets the menu order, and the last argument is the id
        // handed back to handleContextMenuClick.
        contextMenu.addItem(getResources(), R.string.new_audio,
                R.drawable.new_audio, MENU_ACTION_NEW);

        contextMenu.addItem(getResources(), R.string.menu_delete,
                R.drawable.delete_audio, MENU_ACTION_DELETE);
        contextMenu.addItem(getResources(), R.string.menu_space_share,
                R.drawable.share_to_space, MENU_ACTION_SPACE_SHARE);
        contextMenu.addItem(getResources(), R.string.menu_share,
                R.drawable.menu_share, MENU_ACTION_SHARE);

        contextMenu.addItem(getResources(), R.string.menu_ringtone,
                R.drawable.set_as_ringtone, MENU_ACTION_RINGTONE);

        contextMenu.addItem(getResources(), R.string.menu_edit_fileinfo,
                R.drawable.edit_file_info, MENU_ACTION_EDIT_FILEINFO);

        contextMenu
                .setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                    @Override
                    public void onClick(int menuId) {
                        handleContextMenuClick(menuId);
                    }
                });
    }

    private void initAudioSetting() {
        // The loading dialog is created only once. The old player's resources are freed before it
        // is replaced, since this runs on every resume and after every format change.
        if (loadingListener == null) {
            loadingListener = new LoadingProgressDialog();
            loadingListener.setContext(getActivity());
        }
        if (player != null) {
            player.freeResource();
        }
        player = PlayerFactory.createPlayer(setting);
        player.setDeviceListener(this);
        updateAudioTypeBox();
    }

    private void updateAudioTypeBox() {
        audioTypeText.setText(setting.toString());
        // Wav files get the wave icon, and every other file type gets the MP3 icon.
        if (AudioSetting.FileType.Wav.equals(setting.fileType)) {
            fileFormatIcon.setImageResource(R.drawable.format_wave);
        } else {
            fileFormatIcon.setImageResource(R.drawable.format_mp3);
        }
    }

    /**
     * which indexes AudioSetting.SUPPORTED_SETTINGS, so the dialog's positions must line up with
     * that array. On confirm, the current recording is stopped before the new setting and its
     * player take effect.
     */
    private void showChangeConfigConfirm(final int which) {
        DialogUtils.showConfirmationDialog(getActivity(), getActivity()
                .getString(R.string.dialog_title_change_setting_confirm),
                getActivity().getString(
                        R.string.dialog_desc_change_setting_confirm),
                getActivity().getString(android.R.string.ok), new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                        setting = AudioSetting.SUPPORTED_SETTINGS[which];
                        initAudioSetting();
                        newAudio();
                    }
                }, null);
    }

    private void showConfigDialog() {
        DialogUtils.showListItemDialog(
                getActivity(),
                getActivity().getString(R.string.dialog_title_format),
                new AudioSettingsAdapter(getActivity()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Switching format during a recording needs confirmation; otherwise the
                        // new setting and a fresh page are applied at once.
                        boolean bRecording = (recorderService != null
                                && recorderService.getRecorder() != null && recorderService
                                .getRecorder().isRecording());
                        if (bRecording) {
                            showChangeConfigConfirm(which);
                        } else {
                            setting = AudioSetting.SUPPORTED_SETTINGS[which];
                            initAudioSetting();
                            newAudio();
                        }
                    }
                }, null);
    }

    /**
     * Clears both flags for the new recording, creates the output file for the current setting and
     * shows where it will be saved. Then it asks the service to record. Live mode is used only
     * when a headset is present and the toggle is checked at that moment.
     */
    private synchronized void record() {
        newAudioClicked = false;
        lockedToastShown = false;
        getTracker()
                .trackEvent("Audio", "Record", setting.toString(), 1);
        actionImage.setImageResource(R.drawable.stop_audio_large);
        recordingFile = AudioUtils.prepareFile(setting);
        infoPane.setFilename(recordingFile.getName());
        ToastUtils
                .showToast(getActivity().getString(
                        R.string.toast_file_save_location)
                        + recordingFile.getAbsolutePath(), getActivity());

        // hookRecorderBack may have bound an idle service already: binding again brings no new
        // onServiceConnected, so the record then runs at once.
        boolean connected = serviceBound && recorderService != null;
        // Stored as recordCallback by startRecorderService; it runs either in onServiceConnected
        // or directly below.
        startRecorderService(new Runnable() {

            @Override
            public void run() {
                recorderService
                        .record(setting, RecorderPageFragment.this,
                                loadingListener,
                                AudioUtils.hasHeadsetNow(getActivity())
                                        && liveRecordingBtn.isChecked(),
                                recordingFile);
            }
        });
        if (connected) {
            recordCallback.run();
            recordCallback = null;
        }
        // The live toggle is disabled so its mode cannot change mid-recording, and the pause
        // button is shown with the pause icon.
        liveRecordingBtn.setEnabled(false);
        secondButton.setVisibility(View.VISIBLE);
        secondButton.setImageResource(R.drawable.pause_audio);
    }

    /**
     * Only the latest pending callback is kept. It runs once, in onServiceConnected(), after the
     * binder is available (record() runs its own at once when already connected). serviceBound is
     * set before the connection actually completes.
     */
    private void startRecorderService(Runnable runnable) {
        recordCallback = runnable;
        RecorderServiceUtils.startAndBindService(getActivity(), mConnection);
        serviceBound = true;
    }

    /**
     * Sets the play icon because a finished file is expected next. fileWave is not set here;
     * recorderEnd does that from the end() callback.
     */
    private synchronized void stopRecording() {
        newAudioClicked = false;
        actionImage.setImageResource(R.drawable.play_audio_large);
        if (recorderService != null) {
            recorderService.stop();
        }
        secondButton.setVisibility(View.GONE);
        hideAudioViz();
    }

    /**
     * Does nothing once the fragment is detached. Otherwise it halts the SPL task and re-enables
     * the format button on the UI thread.
     */
    private void hideAudioViz() {
        if (getActivity() != null) {
            splCalcTask.setRunning(false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    settingButton.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void showAudioViz(Object sender, byte[] buffer, int len) {
        if (getActivity() != null) {
            splCalcTask.setBuffer(buffer);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    settingButton.setEnabled(false);
                }
            });
        }
    }

    private void showFileCorruptedDialog() {
        // Confirming removes the photo, the database metadata and the file itself, in that order,
        // then resets the page. A null fileWave still gets the reset.
        ShowDialogUtils.showFileCorruptedDialog(getActivity(), fileWave,
                new Runnable() {
                    @Override
                    public void run() {
                        if (fileWave != null) {
                            AudioPhotoDAO.deleteAudioImage(fileWave);
                            createDbHelper()
                                    .deleteFileMetaInfo(
                                            fileWave.getAbsolutePath());
                            fileWave.delete();
                        }
                        newAudio();
                    }
                }, null);
    }

    /**
     * startMS comes from the seek-bar position. An IOException from the player is treated as a
     * corrupted file, and the user is offered a delete.
     */
    private synchronized void play(int startMS) {
        getTracker()
                .trackEvent("Audio", "Play", setting.toString(), 1);
        try {
            player.play(fileWave, startMS);
        } catch (IOException e) {
            e.printStackTrace();
            showFileCorruptedDialog();
        }
    }

    private synchronized void stopPlaying() {
        newAudioClicked = false;
        player.stop();
    }

    private void initEventListener() {
        // Four cases drive the button. Not recording and no fileWave starts a recording. Recording
        // with no fileWave stops it. A fileWave that is not playing plays from the seek position.
        // Anything else stops playback.
        actionImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isRecording() && fileWave == null) {
                    record();
                } else if (isRecording() && fileWave == null) {
                    stopRecording();
                } else if (!player.isPlaying() && fileWave != null) {
                    play(infoPane.getProgress());
                } else {
                    stopPlaying();
                }
            }
        });
        ViewTreeObserver viewTreeObserver = actionImage
                .getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // A one-shot layout listener: it waits for the first layout so the button width is
            // known, removes itself, and offsets the visualizer by that width.
            viewTreeObserver
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            actionImage.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            // set offset
                            audioViz.setOffset(actionImage.getWidth());
                        }
                    });
        }
    }

    /**
     * The previous task is halted and disposed before it is replaced, so only one task feeds the
     * visualizer. The channel count is read from the current setting, which is why newAudio
     * recreates the task after a format change.
     */
    private void createSPLCalcTask() {
        if (splCalcTask != null) {
            splCalcTask.setRunning(false);
            splCalcTask.dispose();
        }
        splCalcTask = new SPLAsyncTask();
        splCalcTask.setUsingNoiseMeter(PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getBoolean("setting_show_noise_meter", true));
        splCalcTask.setViz(audioViz);
        splCalcTask.setChannels(setting.channelCount);
        splCalcTask.setCaliberation(CALI_DEFAULT);
    }

    private void newAudio() {
        // Resets the views and the meter. A running recording is stopped but keeps recordingFile,
        // so end() still saves it and writes its metadata. newAudioClicked stays true, so end()
        // then clears fileWave and the page stays empty. A playing file is just stopped. Only when
        // neither is active are both files cleared here.
        newAudioClicked = true;
        infoPane.setSeekbarVisibility(View.GONE);
        infoPane.reset(getActivity().getString(
                R.string.empty_msg));
        actionImage.setImageResource(R.drawable.record_audio_large);

        audioViz.setShowNoiseMeter(PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getBoolean("setting_show_noise_meter", true));
        audioViz.setMaxValue(0);
        audioViz.setDbValue(0);
        createSPLCalcTask();
        if (isRecording()) {
            recorderService.stop();
        } else if (player != null && player.isPlaying()) {
            player.stop();
        } else {
            recordingFile = null;
            fileWave = null;
        }
        resetAudioPhoto();
        updateLiveRecordingState();
    }

    private void resetAudioPhoto() {
        audioPicture.setVisibility(View.GONE);
        audioPictureCover.setVisibility(View.GONE);
    }

    /**
     * The photo path is derived from the audio file by AudioPhotoDAO and shown only if it exists
     * as a regular file. Nothing happens when there is no fileWave.
     */
    private void checkAudioPhoto() {
        if (fileWave != null) {
            File fPhoto = AudioPhotoDAO.prepareAudioFile(fileWave);
            if (fPhoto.exists() && fPhoto.isFile()) {
                setAudioPicture(fPhoto);
            } else {
                resetAudioPhoto();
            }
        }
    }

    private void setAudioPicture(File photo) {
        audioPicture.setImageBitmap(BitmapFactory.decodeFile(photo
                .getAbsolutePath()));
        audioPicture.setVisibility(View.VISIBLE);
        audioPictureCover.setVisibility(View.VISIBLE);
    }

    private boolean isRecording() {
        // Null-safe at each step, so it returns false before the service connects or when it has
        // no recorder.
        return recorderService != null && recorderService.getRecorder() != null
                && recorderService.getRecorder().isRecording();
    }

    private void deleteAudio() {
        // With nothing to delete, the page is only reset. Otherwise, after confirmation, a
        // finished file loses its metadata, photo and file. An in-progress recordingFile has only
        // its file deleted.
        if (recordingFile == null && fileWave == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    newAudio();
                }
            });
        } else {
            DialogUtils.showConfirmationDialog(
                    getActivity(),
                    getActivity().getString(R.string.dialog_title_delete),
                    getActivity().getString(R.string.dialog_desc_delete)
                            + "\n" + infoPane.getFilename(),
                    getActivity().getString(R.string.delete_audio),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (recordingFile == null && fileWave != null) {
                                createDbHelper()
                                        .deleteFileMetaInfo(
                                                fileWave.getAbsolutePath());
                                AudioPhotoDAO
                                        .deleteAudioImage(fileWave);
                                fileWave.delete();
                            } else if (recordingFile != null) {
                                recordingFile.delete();
                            }
                            recordingFile = null;
                            fileWave = null;
                            newAudio();
                        }
                    }, null);
        }
    }

    private void sendAudio() {
        if (fileWave != null) {
            // This and the other file actions below work only on a finished fileWave and do
            // nothing without one.
            Actions.sendFile(setting, fileWave, getActivity());
        }
    }

    private void showOptionMenu() {
        if (fileWave != null) {
            // The listener keeps the page's picture in step with a photo changed from the menu; a
            // null photo hides it.
            Dialog dlg = contextMenu.createMenu(getString(R.string.menu_title),
                    fileWave, setting, new ChangeAudioPhotoAction.ChangePhotoActionListener() {

                        @Override
                        public void cancelled(File file) {
                        }

                        @Override
                        public void photoUpdated(File file, File photo) {
                            if (photo != null) {
                                setAudioPicture(photo);
                            } else {
                                resetAudioPhoto();
                            }
                        }
                    });
            dlg.show();
        }
    }

    private void setRingtone() {
        if (fileWave != null) {
            Actions.setRingtone(setting, fileWave, getActivity());
        }
    }

    private void editFileInfo() {
        if (fileWave != null) {
            Actions.editFileInfo(setting, fileWave, getActivity(),
                    new FileInfoEditListener() {

                        @Override
                        public void cancelled(File oldFile) {
                        }

                        @Override
                        public void edit(File oldFile, File newFile) {
                            // The edit can yield a renamed file, so fileWave and the shown name
                            // follow it. Playback is stopped because the player was playing the
                            // old file.
                            fileWave = newFile;
                            infoPane.setFilename(fileWave.getName());
                            if (player.isPlaying()) {
                                player.stop();
                            }
                        }
                    });
        }
    }

    private void shareToSpace() {
        if (fileWave != null) {
            // Only MP3 files are allowed, up to 30L*1024*1024 = 31,457,280 bytes. The long literal
            // keeps the product in long arithmetic. A 31,457,281-byte file gets the size toast.
            if (setting.fileType != AudioSetting.FileType.MP3) {
                ToastUtils.showToast(R.string.space_mp3_limited, getActivity());
            } else if (fileWave.length() > 30L * 1024 * 1024) {
                ToastUtils
                        .showToast(R.string.space_size_limited, getActivity());
            } else {
                Actions.shareFileToSpace(getActivity(), fileWave, setting,
                        findFileMeta(fileWave, true));
            }
        }
    }

    private void handleContextMenuClick(int item) {
        // Routes the IconContextMenu ids defined at the top of the class.
        switch (item) {
        case MENU_ACTION_NEW:
            newAudio();
            break;
        case MENU_ACTION_SHARE:
            sendAudio();
            break;
        case MENU_ACTION_DELETE:
            deleteAudio();
            break;
        case MENU_ACTION_RINGTONE:
            setRingtone();
            break;
        case MENU_ACTION_EDIT_FILEINFO:
            editFileInfo();
            break;
        case MENU_ACTION_SPACE_SHARE:
            shareToSpace();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items are added without ids, so onOptionsItemSelected matches them by their titles. The
        // third item gets order 11.
        menu.add(R.string.new_audio).setIcon(R.drawable.new_audio)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(R.string.delete_audio).setIcon(R.drawable.delete_audio)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, Menu.NONE, 11, R.string.file_options_menu)
                .setIcon(R.drawable.option_menu)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Titles are compared with the same string resources used to create the items.
        if (item.getTitle().equals(getActivity().getString(R.string.new_audio))) {
            newAudio();
        } else if (item.getTitle().equals(
                getActivity().getString(R.string.delete_audio))) {
            deleteAudio();
        } else if (item.getTitle().equals(
                getActivity().getString(R.string.file_options_menu))) {
            showOptionMenu();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void start(Object sender) {
        // Clears newAudioClicked and shows the stop icon. The level meter starts only for the
        // recorder, not for the player.
        newAudioClicked = false;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionImage.setImageResource(R.drawable.stop_audio_large);
                }
            });
            if (sender instanceof Recorder) {
                splCalcTask.start();
            }
        }
    }

    /**
     * fileWave and setting are copied into finals before the thread starts, so a later reset of
     * the fields does not affect the write. The returned key becomes the id passed to updateID3.
     * Example: totalms 12345 gives a stored length of 12.345 seconds.
     */
    private void processAudioData(final long totalms) {
        final File fileForWrite = fileWave;
        final AudioSetting settingsForWrite = setting;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // -1 asks putFileMetaInfo for a new row.
                int key = createDbHelper().putFileMetaInfo(
                        -1/* new */,
                        fileForWrite.getAbsolutePath(),
                        null,
                        null,
                        settingsForWrite,
                        (float) (totalms / 1000.0),
                        System.currentTimeMillis(),
                        PrefSettings.getAuthorSettings(getActivity()),
                        PrefSettings.getAlbumSettings(getActivity()), null,
                        null, null);
                FileMetaInfo metaDummy = new FileMetaInfo();
                metaDummy.setId(key);
                metaDummy.setAudioSetting(settingsForWrite);
                metaDummy.setFileName(fileForWrite.getAbsolutePath());
                metaDummy.setLengthSec((float) (totalms / 1000.0));
                Actions.updateID3(getActivity(), fileForWrite,
                        settingsForWrite, metaDummy);
            }
        });
        t.start();
    }

    /**
     * The order matters. The finished file moves into fileWave, and clearing recordingFile stops
     * end() from handling the same recording twice. Then the metadata write starts, the service is
     * unbound and stopped on the UI thread, and this page stops listening.
     */
    private void recorderEnd(Recorder recorder) {
        fileWave = recorder.getFile();
        recordingFile = null;
        processAudioData(recorder.getTotalRecordMS());
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (serviceBound) {
                    getActivity().unbindService(mConnection);
                    serviceBound = false;
                }
                RecorderServiceUtils.stopService(getActivity());
            }
        });

        if (recorderService != null) {
            recorderService.removeDeviceListener(this);
        }
    }

    @Override
    public void end(final Object sender, Throwable t) {
        // Handles a recorder's end only while this page still holds the recording's file. If
        // newAudio was clicked during the recording, the saved file is then hidden from the page.
        if (sender instanceof Recorder && recordingFile != null) {
            recorderEnd((Recorder) sender);
        }
        if (newAudioClicked) {
            fileWave = null;
        }
        if (getActivity() != null) {
            hideAudioViz();

            // A recorder's device error deletes the file it produced; a player's error keeps the
            // file it played. Either resets the page to a fresh recording state.
            if (t != null) {
                ToastUtils.showToast(getString(R.string.device_error_message),
                        getActivity());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This branch runs recorderEnd at 844 only if recordingFile is still set.
                        // It then resets the views and finishes in newAudio.
                        if (sender instanceof Recorder && fileWave != null) {
                            fileWave.delete();
                            fileWave = null;
                        }
                        liveRecordingBtn.setVisibility(View.GONE);
                        newAudioClicked = false;
                        actionImage
                                .setImageResource(R.drawable.record_audio_large);
                        secondButton.setVisibility(View.GONE);
                        hideAudioViz();
                        progress(sender, 0L, 0L, 0L);
                        if (sender instanceof Recorder && recordingFile != null) {
                            recorderEnd((Recorder) sender);
                        }
                        newAudio();
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a normal end, the icon is record after a new-audio request and play
                        // otherwise. After a recording, the seek bar shows the recorded length, or
                        // 0 when the file was dropped.
                        liveRecordingBtn.setVisibility(View.GONE);
                        if (newAudioClicked) {
                            actionImage
                                    .setImageResource(R.drawable.record_audio_large);
                        } else {
                            actionImage
                                    .setImageResource(R.drawable.play_audio_large);
                        }
                        if (sender instanceof Recorder) {
                            if (fileWave != null) {
                                Recorder recorder = (Recorder) sender;
                                infoPane.setSeekbarVisibility(View.VISIBLE);
                                progress(sender, 0L,
                                        recorder.getTotalRecordMS(),
                                        (int) fileWave.length());
                            } else {
                                infoPane.setAudioLength(0);
                                progress(sender, 0L, 0L, 0L);
                            }
                            infoPane.setSeekbarEnabled(true);
                        }
                        if (newAudioClicked) {
                            progress(sender, 0L, 0L, 0L);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void progress(final Object sender, final long value,
            final long peakSize, final long totalSize) {
        // Skipped once detached. For the player only, a position within 100 of the peak is shown
        // as 0. Example: peak 5000 and value 4950 differ by 50, so 0 is shown. Seek-bar calls pass
        // the bar as sender and are never snapped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (player == sender && (peakSize - value) < 100) {
                        infoPane.setAudioInfo(peakSize, totalSize, 0);
                    } else {
                        infoPane.setAudioInfo(peakSize, totalSize, value);
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false so that no key is consumed by this page.
        return false;
    }

    @Override
    public void onDestroy() {
        // Detaches the page from the service and the recorder, and clears their references to its
        // context and dialog, but does not stop a running recording. hookRecorderBack reattaches
        // that recording later. The player is stopped and freed.
        splCalcTask.setRunning(false);
        if (recorderService != null) {
            recorderService.removeDeviceListener(this);
            if (recorderService.getRecorder() != null) {
                recorderService.getRecorder().setContext(null);
                recorderService.getRecorder().setHeavyLoadProgressListener(null);
                recorderService.getRecorder().setLiveRecording(false);
            }
        }
        if (serviceBound) {
            getActivity().unbindService(mConnection);
        }
        if (player != null) {
            player.setDeviceListener(null);
            if (player.isPlaying()) {
                player.stop();
            }
            player.freeResource();
            player = null;
        }
        super.onDestroy();
        Log.i("RecorderPageFragment",
                "everything destroyed");
    }

    @Override
    public boolean isPageUndetachable() {
        // Returns true only when not recording. While recording, the toast is shown once and later
        // calls stay silent.
        boolean can = !isRecording();
        if (!can && !lockedToastShown) {
            ToastUtils.showToast(getString(R.string.msg_recording_locked),
                    getActivity());
            lockedToastShown = true;
        }
        return can;
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (active) {
            // A fileWave deleted elsewhere resets the page; the photo is then refreshed for
            // whatever file remains.
            if (fileWave != null && !fileWave.exists()) {
                newAudio();
            }
            checkAudioPhoto();
        }
    }
}
