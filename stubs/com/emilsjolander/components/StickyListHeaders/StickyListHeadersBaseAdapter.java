/*
 * Stand-in for the StickyListHeaders library's adapter base, which is not served at this version.
 * Each row is wrapped together with its section header when it is the first row of a run of equal
 * header ids, so a plain ListView shows every section under its header.
 */
package com.emilsjolander.components.StickyListHeaders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public abstract class StickyListHeadersBaseAdapter extends BaseAdapter {

	private final Context context;

	public StickyListHeadersBaseAdapter(Context context) {
		this.context = context;
	}

	public abstract View getHeaderView(int position, View convertView);

	public abstract long getHeaderId(int position);

	protected abstract View getView(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycled wrapper itself is reused, so the rows it held can't stay in another one.
		WrapperView wrapper = convertView instanceof WrapperView ? (WrapperView) convertView : new WrapperView(context);
		View oldHeader = wrapper.header;
		View oldItem = wrapper.item;
		wrapper.removeAllViews();
		if (position == 0 || getHeaderId(position) != getHeaderId(position - 1)) {
			wrapper.header = detach(getHeaderView(position, oldHeader));
			wrapper.addView(wrapper.header);
		}
		wrapper.item = detach(getView(position, oldItem));
		wrapper.addView(wrapper.item);
		return wrapper;
	}

	private static View detach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	private static class WrapperView extends LinearLayout {
		View header;
		View item;

		WrapperView(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}
	}
}
