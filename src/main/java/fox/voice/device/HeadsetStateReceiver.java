/*
 * Turns headset plug broadcasts into calls on one listener held in a static field, reporting the
 * device name, whether it is plugged in and whether it has a microphone.
 */
package fox.voice.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetStateReceiver extends BroadcastReceiver
{
	/**
	 * Static, so all receiver instances report to whichever listener was set last; with none set,
	 * broadcasts are ignored.
	 */
	private static StateChangeListener stateChangeListener;
	
	public static StateChangeListener getStateChangeListener()
	{
		return stateChangeListener;
	}

	public static void setStateChangeListener(StateChangeListener stateChangeListener)
	{
		HeadsetStateReceiver.stateChangeListener = stateChangeListener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (getStateChangeListener() != null)
		{
			// Missing extras read as 0, which is reported as unplugged and without a microphone.
			int nState = intent.getIntExtra("state", 0);
			int nHasMic = intent.getIntExtra("microphone", 0);
			String strName = intent.getStringExtra("name");
			getStateChangeListener().stateChanged(strName, nState == 1, nHasMic == 1);
		}
	}
	
	
	public static interface StateChangeListener
	{
		public void stateChanged(String strDeviceName, boolean inserted, boolean hasMic);
	}
}
