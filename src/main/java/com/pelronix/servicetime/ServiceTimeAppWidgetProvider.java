/*
 * Gives each widget instance the servicetime_appwidget layout on every update; no views in it are
 * filled in, so all widgets show the same content.
 */
package com.pelronix.servicetime;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class ServiceTimeAppWidgetProvider  extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	    int[] appWidgetIds) {
	  for (int widgetId : appWidgetIds) {
	    RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
	        R.layout.servicetime_appwidget);
	    
	    appWidgetManager.updateAppWidget(widgetId, remoteViews);
	  }
	}
}
