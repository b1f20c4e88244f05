/*
 * Static helpers for user feedback: a single system notification slot, toasts built from a custom
 * layout, and dialogs. showNotification delegates to showNotificationWithIntent without a content
 * intent. Notifications always use id 0, so each replaces the last. Confirm, info and alert-window
 * dialogs are not cancelable, so they close only through their buttons.
 */
package com.selravex.cryptophone;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.selravex.cryptophone.mecrypt.R;

public final class UiAlerts {
	private static UiCallback callback = null;

	public static void showNotification(Context context, String message) {
		showNotificationWithIntent(context, message, null);
	}

	public static void showNotificationWithIntent(Context context,
			String message, PendingIntent intent) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling id 0 first makes the next notify a new notification, so it alerts even with
		// setOnlyAlertOnce.
		nm.cancel(0);
		Notification.Builder ndBuilder = new Notification.Builder(context);
		ndBuilder.setContentTitle(context.getString(R.string.app_name));
		ndBuilder.setContentText(message);
		ndBuilder.setTicker(context
				.getString(R.string.new_notification_received));
		ndBuilder.setSmallIcon(R.drawable.appicon_notification);
		ndBuilder.setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			ndBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		ndBuilder.setOnlyAlertOnce(true);
		ndBuilder.setLights(Color.BLUE, 1000, 1000);
		ndBuilder.setDefaults(19);
		// A null intent leaves the notification with no tap action.
		ndBuilder.setContentIntent(intent);
		ndBuilder.setWhen(System.currentTimeMillis());

		Notification notification;

		// Builder.build exists from Jelly Bean on; older releases use getNotification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification = ndBuilder.build();
		else {
			notification = ndBuilder.getNotification();
		}
		nm.notify(0, notification);
	}

	public static void showToast(Context context, String message,
			ViewGroup viewGroup) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService("layout_inflater");

		// With a non-null viewGroup the layout is attached to it and the group is returned; with
		// null the new layout itself is returned.
		View layout = inflater.inflate(R.layout.toast_layout, viewGroup);

		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText(message);

		Toast toast = new Toast(context.getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	public static void showConfirmDialog(Context context, String title,
			String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.appicon_notification);
		builder.setTitle(title);
		// Both buttons share one listener, which tells them apart by which: BUTTON_POSITIVE or
		// BUTTON_NEGATIVE.
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener);
		builder.create().show();
	}

	public static void showInfoDialog(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.appicon_notification);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setMessage(message).setCancelable(false)
				.setNeutralButton("Ok", null);
		builder.create().show();
	}

	public static AlertDialog showAlertWindow(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.appicon_notification);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setMessage(message).setCancelable(false)
				.setNeutralButton("Ok", null);
		AlertDialog dialog = builder.create();
		// TYPE_SYSTEM_ALERT lets the dialog appear without an activity window, which needs the
		// system alert window permission; the dialog is returned so callers can dismiss it.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		return dialog;
	}
}
