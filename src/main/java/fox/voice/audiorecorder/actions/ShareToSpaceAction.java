package fox.voice.audiorecorder.actions;

import android.content.Intent;

import com.velnotec.space.client.UploadingQueue;

import fox.midi.utils.ToastUtils;
import fox.voice.audiorecorder.R;
import fox.voice.audiorecorder.callback.ActivityCallback;
import fox.voice.audiorecorder.callback.FacebookBridgeActivity;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.AudioSetting;
import fox.voice.data.FileMetaInfo;
import fox.voice.utils.HttpClientUtils;
import fox.voice.utils.TrackerUtils;

import java.io.File;

public class ShareToSpaceAction extends Action {
	// The callback of the last share that waits for sign-in; a newer share replaces it, so a
	// sign-in that failed or was left does not later upload the older file instead.
	private static ActivityCallback.ActivityIntentCallback signInCallback;

	private void showNetworkError() {
		ToastUtils.showToast(R.string.space_label_no_network, getActivity());
	}

	/**
	 * Runs on the background thread started by share.
	 */
	private void doShare(final File mp3, final AudioSetting as, final FileMetaInfo meta) {
		// add mp3 to upload queue
		if (null != FacebookBridgeActivity.cachedData) {
			UploadingQueue.getInstance().addTask(FacebookBridgeActivity.cachedData.accessToken,
					meta.toJSON(), mp3, as.getMIMEType(), AudioPhotoDAO.prepareAudioFile(mp3));
			TrackerUtils.trackEvent("Space", "Share to Space", mp3.getName());
		} else {
			// The callback is registered before the bridge activity starts, so it is in place when
			// the result arrives.
			ActivityCallback.removeCallback(signInCallback);
			signInCallback = new ActivityCallback.ActivityIntentCallback() {
				@Override
				public boolean handle(int requestCode, int resultCode, Intent data) {
					boolean handled = false;
					// This code must match the request code passed to setPendingIntentRequestCode
					// below.
					if (ActivityCallback.ACTION_FACEBOOK == requestCode) {
						UploadingQueue.getInstance().addTask(FacebookBridgeActivity.cachedData.accessToken,
								meta.toJSON(), mp3, as.getMIMEType(), AudioPhotoDAO.prepareAudioFile(mp3));
						TrackerUtils.trackEvent("Space", "Share to Space", mp3.getName());
						// Once only: left registered, every later sign-in re-queued this file.
						ActivityCallback.removeCallback(this);
						handled = true;
					}
					return handled;
				}
			};
			ActivityCallback.addCallback(signInCallback);
			ActivityCallback.setPendingIntentRequestCode(ActivityCallback.ACTION_FACEBOOK);
			ActivityCallback.setCallbackActivity(getActivity().getClass());
			Intent intentBridge = new Intent(getActivity(), FacebookBridgeActivity.class);
			getActivity().startActivity(intentBridge);
		}
	}

	public void share(final File mp3, final AudioSetting as, final FileMetaInfo meta) {
		// Connectivity is checked on the calling thread, before any thread is started.
		if (!HttpClientUtils.isOnline(activity)) {
			this.showNetworkError();
			TrackerUtils.trackEvent("Space", "Network Error", "no network");
		} else {
			(new Thread(new Runnable() {
				public void run() {
					doShare(mp3, as, meta);
				}
			})).start();
		}
	}
	
}
