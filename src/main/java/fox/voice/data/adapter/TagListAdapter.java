/*
 * Lists tags as large black-and-white text rows, with a fixed default entry first at position 0
 * and tag i at position i + 1. A null array lists only the default entry. The static getView
 * builds or reuses a TextView row and can be called from other adapters.
 */
package fox.voice.data.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fox.voice.audiorecorder.R;
import fox.voice.data.TagData;

public class TagListAdapter extends BaseAdapter {
	
	private TagData[] tags;
	private Activity context;
	
	public TagListAdapter(TagData[] tags, Activity context){
		this.tags = tags;
		this.context = context;
	}

	@Override
	public int getCount() {
		return tags == null ? 1 : tags.length + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 or a null array gives the default label string; other positions map to
		// tags[position - 1].
		return tags == null || position == 0 ? context.getString(R.string.tags_default) : tags[position - 1];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return position == 0 ? 
				getView(context, convertView, null) : getView(context, convertView, tags[position - 1]);
	}
	
	public static View getView(Context context, View old, TagData tag){
		// Assumes any reused view is a TextView made by this method; styling is applied only to
		// new views.
		TextView vwRet = (TextView) old;
		if(vwRet == null){
			vwRet = new TextView(context);
			vwRet.setBackgroundColor(context.getResources().getColor(android.R.color.black));
			vwRet.setTextColor(context.getResources().getColor(android.R.color.white));
			vwRet.setTextAppearance(context, android.R.style.TextAppearance_Large);
			vwRet.setGravity(Gravity.CENTER_VERTICAL);
			vwRet.setPadding(5, 2, 5, 2);
		}
		
		if(tag == null){
			// Clears the icon, since a reused row may still carry the wiki icon.
			vwRet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			vwRet.setText(context.getString(R.string.tags_default));
		}else{
			// is wiki
			if(tag.isWiki()){
				vwRet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wiki_icon, 0, 0, 0);
			}else{
				vwRet.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			vwRet.setText(tag.getText());
		}
		return vwRet;
	}


}
