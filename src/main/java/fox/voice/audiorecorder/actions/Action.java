package fox.voice.audiorecorder.actions;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Base of the actions; setActivity must be called before the action runs.
 */
public abstract class Action {
	protected Activity activity;

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Resources getResources() {
		return activity.getResources();
	}
}
