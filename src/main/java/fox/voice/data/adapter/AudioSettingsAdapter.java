/*
 * Shows each entry of AudioSetting.SUPPORTED_SETTINGS in array order, one row per setting with its
 * quality, a mono or stereo label, its text form and a format icon; the position serves as the id.
 */
package fox.voice.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fox.voice.audiorecorder.R;
import fox.voice.data.AudioSetting;

public class AudioSettingsAdapter extends BaseAdapter {

	private Context context;
	
	public AudioSettingsAdapter(Context ctx)
	{
		context = ctx;
	}
	
	@Override
	public int getCount() {
		return AudioSetting.SUPPORTED_SETTINGS.length;
	}

	@Override
	public Object getItem(int position) {
		return AudioSetting.SUPPORTED_SETTINGS[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vwRet = convertView;
		
		// A new row is inflated only when there is no recycled view to reuse.
		if (vwRet == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vwRet = inflater.inflate(R.layout.format_list_item, null);
		}
		// A channel count of 1 shows the mono text, and any other count shows the stereo text.
		AudioSetting as = AudioSetting.SUPPORTED_SETTINGS[position];
		
		((TextView)vwRet.findViewById(R.id.qualityText)).setText(String.format("%s, %s", as.quality, 
				(1 == as.channelCount? AudioSetting.monoText : AudioSetting.stereoText)));
		
		((TextView)vwRet.findViewById(R.id.formatText)).setText(as.toString());
		// Every file type other than Wav gets the mp3 icon.
		if (AudioSetting.FileType.Wav.equals(as.fileType))
		{
			((ImageView)vwRet.findViewById(R.id.fileFormat)).setImageResource(R.drawable.format_wave);
		} else
		{
			((ImageView)vwRet.findViewById(R.id.fileFormat)).setImageResource(R.drawable.format_mp3);
		}
		
		return vwRet;
	}

}
