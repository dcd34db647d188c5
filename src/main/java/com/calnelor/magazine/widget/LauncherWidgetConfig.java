/*
 * Configuration activity run when a LauncherWidget is placed, which finishes at once without
 * showing any UI. While getAppWidgetIds reports fewer than two ids for the provider, it saves the
 * new id to preferences, returns RESULT_OK and broadcasts ACTION_UPDATE_FROM_CONFIG. Otherwise it
 * returns RESULT_CANCELED and deletes the new id through an AppWidgetHost.
 */
package com.calnelor.magazine.widget;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class LauncherWidgetConfig extends Activity {

	private String TAG = "LauncherWidgetConfig";
	
	private int[] curWidgetIds;
	
	private void saveWidgetId(int curWidgetId){
		SharedPreferences config = getSharedPreferences(LauncherWidget.class.getName(), 0);
		SharedPreferences.Editor configEditor = config.edit();
		configEditor.putInt(LauncherWidget.WIDGET_ID, curWidgetId);
		// commit writes synchronously, so the id is stored before the update broadcast below is
		// sent.
		configEditor.commit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		ComponentName name = new ComponentName(getBaseContext(), LauncherWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		curWidgetIds = manager.getAppWidgetIds(name);
		
		Bundle extras = getIntent().getExtras();
		// Defaults to 0 when the launching intent has no extras or no id extra.
		int curWidgetId = extras != null ? extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) : 0;
		
		if (extras != null) {
			// Example: one listed id gives length 1 < 2, so the widget is accepted; two listed ids
			// send it to the refusal branch.
			if(curWidgetIds.length < 2){	
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, curWidgetId);
				
				saveWidgetId(curWidgetId);
			
				setResult(RESULT_OK, resultValue);
				
				Intent updateIntent = new Intent(LauncherWidget.ACTION_UPDATE_FROM_CONFIG);
				sendBroadcast(updateIntent);
			}
			else{
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, curWidgetId);
				setResult(RESULT_CANCELED, resultValue);
				
				// The new widget id is also used as the host id, and deleteAppWidgetId releases
				// the refused widget's id.
				AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, curWidgetId);                          
				mAppWidgetHost.deleteAppWidgetId(curWidgetId); 
			}
		}
		finish();
	}
}
