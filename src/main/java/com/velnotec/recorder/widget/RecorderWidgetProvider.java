/*
 * Turns widget broadcasts into start requests for WidgetService, using a "request" extra to choose
 * the work. Updates send REQUEST_UPDATE, taps (COMMAND_ACTION) send REQUEST_ACTION and the
 * recorder's start broadcast sends REQUEST_HOOK_BACK.
 */
package com.velnotec.recorder.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class RecorderWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Intent i = new Intent(context, WidgetService.class);
		i.putExtra("request", WidgetService.REQUEST_UPDATE);
		context.startService(i);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Only the action string is checked, so a tap on any widget leads to the same toggle
		// request.
		if (WidgetService.COMMAND_ACTION.equals(intent.getAction())) {
			Intent i = new Intent(context, WidgetService.class);
			i.putExtra("request", WidgetService.REQUEST_ACTION);
			context.startService(i);
		} else if ("fox.voice.audiorecorder.service.BROADCAST_ACTION_START".equals(intent
				.getAction())) {
			Intent i = new Intent(context, WidgetService.class);
			i.putExtra("request", WidgetService.REQUEST_HOOK_BACK);
			context.startService(i);
		}

		else {
			// Other broadcasts, including the update broadcast that leads to onUpdate, go to the
			// base class.
			super.onReceive(context, intent);
		}
	}
}
