/*
 * Holds process-wide static state that lets a short-lived bridge activity start an intent for a
 * result and hand that result back to registered listeners. A caller stores the intent and request
 * code before starting a bridge. The bridge stores a ResultData and reopens the class set by
 * setCallbackActivity. That activity then calls processPendingResult, which offers the result to
 * the listeners in registration order until one reports it handled.
 */
package fox.voice.audiorecorder.callback;

import android.content.Intent;

import java.util.ArrayList;

public class ActivityCallback {
	
	public static final int ACTION_CHOOSE_FROM_GALLERY = 0;
	public static final int ACTION_TAKE_PICTURE = 1;
	public static final int ACTION_FACEBOOK = 2;	
	
	private static Class<?> callbackActivity;	
	
	private static Intent pendingIntent;
	
	private static int pendingIntentRequestCode;
	
	/**
	 * Listeners in registration order; addCallback skips one that is already present by equals, so
	 * each listener appears at most once.
	 */
	private static ArrayList<ActivityIntentCallback> callbacks = new ArrayList<ActivityCallback.ActivityIntentCallback>();
	
	public static Class<?> getCallbackActivity() {
		return callbackActivity;
	}

	public static void setCallbackActivity(Class<?> callbackActivity) {
		ActivityCallback.callbackActivity = callbackActivity;
	}	

	/**
	 * The result waiting for delivery, or null when there is none.
	 */
	private static ResultData resultData;
	
	
	
	public static ResultData getResultData() {
		return resultData;
	}

	public static void setResultData(ResultData resultData) {
		ActivityCallback.resultData = resultData;
	}



	public static void addCallback(ActivityIntentCallback cb) {
		if (!callbacks.contains(cb)) {
			callbacks.add(cb);
		}
	}
	
	public static void removeCallback(ActivityIntentCallback cb) {
		if (callbacks.contains(cb)) {
			callbacks.remove(cb);
		}
	}

	public static int getPendingIntentRequestCode() {
		return pendingIntentRequestCode;
	}

	public static void setPendingIntentRequestCode(int pendingIntentRequestCode) {
		ActivityCallback.pendingIntentRequestCode = pendingIntentRequestCode;
	}

	public static Intent getPendingIntent() {
		return pendingIntent;
	}

	public static void setPendingIntent(Intent pendingIntent) {
		ActivityCallback.pendingIntent = pendingIntent;
	}
	public static void processPendingResult() {
		if (getResultData() != null) {
			ResultData rd = getResultData();
			onActivityIntentResult(rd.requestCode, rd.resultCode, rd.data);
			// Cleared after dispatch, so a second call does nothing until a new result is stored.
			setResultData(null);
		}
	}
	
	public static void onActivityIntentResult(int requestCode, int resultCode, Intent data) {
		// A listener that throws counts as not handled and the next one is tried; the first that
		// returns true ends the loop.
		for (ActivityIntentCallback callback : callbacks) {
			boolean handled = false;
			try {
				handled = callback.handle(requestCode, resultCode, data);
			} catch (Exception e) {
			}
			if (handled) {
				break;
			}
		}
	}
	
	public static class ResultData {
		public Intent data;
		
		public int requestCode;

		public int resultCode;
		
		public ResultData(int requestCode, int resultCode, Intent data) {
			this.data = data;
			this.requestCode = requestCode;
			this.resultCode = resultCode;
		}
	}
	
	public interface ActivityIntentCallback {
		
		boolean handle(int requestCode, int resultCode, Intent data);
		
	}
	
	
}
