/*
 * Shows the license page and makes the links in each listed text view respond to taps. links holds
 * the view ids. onCreate sets the layout first, because findViewById needs it, then gives every
 * listed view a LinkMovementMethod.
 */
package fox.voice.audiorecorder;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class LicenseActivity extends SherlockActivity
{
	private int links[] = {
		R.id.shine_fxp,
		R.id.mysitesmyways,
		R.id.iconcontextmenu,
		R.id.sherlockactionbar,
		R.id.stickylistheaders,
		R.id.facebooksdk,
		R.id.jaudiotagger,
		R.id.quietlycoding,
		R.id.spanish,
		R.id.help_us_translation
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView (R.layout.license_page);
		
		for (int link : links)
			((TextView) findViewById(link)).setMovementMethod(LinkMovementMethod.getInstance());
	}
};
