/*
 * App widget provider that starts WidgetService when the first widget instance is enabled and
 * broadcasts a close-service action when the last one is disabled. onReceive looks up the widget
 * id that LauncherWidgetConfig stores in shared preferences named after this class. For a
 * deleted-widget broadcast that carries extras, it hands that stored id to onDeleted before the
 * normal dispatch.
 */
package com.calnelor.magazine.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calnelor.magazine.service.WidgetService;

public class LauncherWidget extends AppWidgetProvider {

	private String TAG = "LauncherWidget";
	
	public static final String ACTION_UPDATE_FROM_CONFIG = "com.calnelor.magazine.widget.ACTION_UPDATE_FROM_CONFIG";
	
	private Intent serviceIntent;
	
	public static final String WIDGET_ID = "Widget_Id";
	
	@Override
	public void onEnabled(Context context) {
		
		super.onEnabled(context);
		
		serviceIntent = new Intent(context, WidgetService.class);
		context.startService(serviceIntent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		
		super.onDisabled(context);
		// Sent as a broadcast to whichever receiver is registered for this action; the service is
		// not stopped directly here.
		Intent intent = new Intent("com.calnelor.magazine.widget.ACTION_CLOSE_SERVICE"); 
		context.sendBroadcast(intent); 
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		if (extras != null) {
			
			// The id comes from preferences, not from the intent extras, and is -1 when none was
			// saved.
			int appWidgetId = getSavedWidgetId(context); 
			if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
				if (appWidgetId != 0) {
					this.onDeleted(context, new int[] { appWidgetId });
				}
			}
		}
		// Runs after the manual check so the framework still dispatches every broadcast to the
		// standard callbacks.
		super.onReceive(context, intent);
	}
	
	private int getSavedWidgetId(Context context) {
		// Mode 0 is private; the file name must match the one LauncherWidgetConfig writes to.
		SharedPreferences prefs = context.getSharedPreferences(getClass().getName(), 0);
		return prefs.getInt(WIDGET_ID, -1);
	}
}
