/*
 * Shows a static license page inflated from a layout and makes links clickable in three of its
 * text views by giving them LinkMovementMethod. Its onKeyDown returns false, so this page never
 * consumes key presses.
 */
package fox.voice.audiorecorder.page;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fox.voice.audiorecorder.R;

public class LicensePageFragment extends PageFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View main = inflater.inflate(R.layout.license_page, null);
		((TextView) main.findViewById(R.id.shine_fxp)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView) main.findViewById(R.id.mysitesmyways)).setMovementMethod(LinkMovementMethod.getInstance());
		((TextView) main.findViewById(R.id.iconcontextmenu)).setMovementMethod(LinkMovementMethod.getInstance());
		return main;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	
}
