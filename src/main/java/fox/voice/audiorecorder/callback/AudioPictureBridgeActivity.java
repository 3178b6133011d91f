/*
 * Starts the stored pending intent for a result, stores that result in ActivityCallback, reopens
 * the callback activity and closes itself.
 */
package fox.voice.audiorecorder.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AudioPictureBridgeActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = ActivityCallback.getPendingIntent();
		if (i != null) {
			// Cleared before launch, so if onCreate runs again the intent is not started a second
			// time.
			ActivityCallback.setPendingIntent(null);
			startActivityForResult(i, ActivityCallback.getPendingIntentRequestCode());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A copy is stored because the result is read later from another activity.
		Intent intent = data == null ? null : (Intent) data.clone();
		ActivityCallback.setResultData(new ActivityCallback.ResultData(requestCode, resultCode, intent));
		super.onActivityResult(requestCode, resultCode, data);
		if (ActivityCallback.getCallbackActivity() != null) {
			startActivity(new Intent(this, ActivityCallback.getCallbackActivity()));
		}
		finish();
	}
}
