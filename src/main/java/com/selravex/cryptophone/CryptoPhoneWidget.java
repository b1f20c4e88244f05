/*
 * App widget provider. onUpdate pushes a fresh layout to all widget ids, wires its toggle button
 * to a service PendingIntent and then runs a WidgetUpdateTask. The button and updateInBackground
 * send the same WIDGETUPDATE=PHONE_STATUS intent to CryptoPhoneService. Only onUpdate sets the
 * context field, so updateInBackground needs onUpdate to have run on that instance first.
 */
package com.selravex.cryptophone;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.selravex.cryptophone.mecrypt.R;
import com.selravex.cryptophone.service.CryptoPhoneService;

/**
 * Home screen widget showing the phone state; the service sets its icon.
 */
public class CryptoPhoneWidget extends AppWidgetProvider {
	private Context context = null;

	private static Intent statusRequest(Context context) {
		Intent intent = new Intent(context, CryptoPhoneService.class);
		intent.putExtra("WIDGETUPDATE", "PHONE_STATUS");
		return intent;
	}

	/**
	 * The widget's button asks the service for the phone state.
	 */
	public static RemoteViews attachClickEvents(Context context, RemoteViews views) {
		// Request code 0 with FLAG_UPDATE_CURRENT gives every widget one shared PendingIntent
		// whose extras are replaced on each call.
		views.setOnClickPendingIntent(R.id.btnWidgetToggleStatus, PendingIntent.getService(context, 0,
				statusRequest(context), PendingIntent.FLAG_UPDATE_CURRENT));
		return views;
	}

	static void updateInBackground(CryptoPhoneWidget widget) {
		widget.context.startService(statusRequest(widget.context));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		this.context = context;
		appWidgetManager.updateAppWidget(appWidgetIds, attachClickEvents(context,
				new RemoteViews(context.getPackageName(), R.layout.cryptophone_widget_layout)));
		new WidgetUpdateTask(this, context).execute();
	}
}
