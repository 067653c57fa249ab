/*
 * Turns the push library's broadcasts into a custom notification and a way back into the app. A
 * received push is shown only when PersistNotificationConfigSettings restores saved
 * NotificationResources, whose ids fill the RemoteViews layout; without them the push is dropped.
 * Tapping the notification sends an opened broadcast back to this receiver, which then starts the
 * app's launch activity. Nothing carries over between broadcasts except the persisted resources,
 * the fixed notification id and the channel.
 */
package com.priverix.macman.sdk.impl.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.priverix.macman.sdk.model.NotificationResources;
import com.urbanairship.push.PushManager;

/**
 * The push library's intent receiver: shows an arriving push with the app's notification layout
 * and icons, and opens the app when the notification is opened.
 */
public class PushReceiver extends BroadcastReceiver {

	/** The same id for every push, so a new one replaces the one shown. */
	static final int NOTIFICATION_ID = 1;
	/**
	 * Serves as both the channel's id and its user-visible name.
	 */
	private static final String CHANNEL_ID = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
			NotificationResources resources = PersistNotificationConfigSettings.restoreNotificationResources(context);
			if (resources != null) {
				showNotification(context, resources, intent.getStringExtra(PushManager.EXTRA_SUBJECT), intent.getStringExtra(PushManager.EXTRA_ALERT));
			}
		} else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// Null when the package has no launcher activity, and then the tap does nothing.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (launch != null) {
				// A receiver's context has no activity task, so starting an activity from it needs
				// NEW_TASK.
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launch);
			}
		}
	}

	private void showNotification(Context context, NotificationResources resources, String subject, String message) {
		RemoteViews views = new RemoteViews(context.getPackageName(), resources.getNotificationLayoutId());
		views.setImageViewResource(resources.getLayoutIconId(), resources.getLayoutIconDrawableId());
		views.setTextViewText(resources.getLayoutSubjectId(), subject);
		views.setTextViewText(resources.getLayoutMessageId(), message);

		// Explicit to this class, so the tap comes back into onReceive's opened branch.
		Intent opened = new Intent(context, PushReceiver.class).setAction(PushManager.ACTION_NOTIFICATION_OPENED);
		// Request code 0 with UPDATE_CURRENT gives every notification the same PendingIntent.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, opened, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Notification notification = builder.setSmallIcon(resources.getStatusBarDrawableIconId())
				.setContent(views)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		manager.notify(NOTIFICATION_ID, notification);
	}
}
