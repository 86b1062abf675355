/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages are logged, and a message that
 * carries a notification payload is shown as a system notification that opens the app through its
 * URI scheme. New tokens are passed to PushNotificationManager.setPushToken. Before each post, the
 * notification is placed on a fallback channel that is created on demand on API 26 and later.
 * Because the notification id is fixed, each new notification replaces the one shown before.
 */
package de.brilaro.cewe.applib.core.utils.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.brilaro.cewe.applib.core.R;

import java.util.Objects;

import org.slf4j.LoggerFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	// this channel is used if the push notification do not provide a specific channel
	private static final String DEFAULT_NOTIFICATION_CHANNEL = "fcm_fallback_notification_channel";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		// Check if message contains a data payload.
		LoggerFactory.getLogger(MyFirebaseMessagingService.class).debug("From: " + remoteMessage.getFrom());

		// Data-only messages are logged and nothing more, because showNotification is reached only
		// in the notification branch below.
		if (remoteMessage.getData().size() > 0) {
			LoggerFactory.getLogger(MyFirebaseMessagingService.class).debug("Message data payload: " + remoteMessage.getData());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			LoggerFactory.getLogger(MyFirebaseMessagingService.class)
					.debug("Message Notification Title: " + remoteMessage.getNotification().getTitle());
			LoggerFactory.getLogger(MyFirebaseMessagingService.class)
					.debug("Message Notification Body: " + remoteMessage.getNotification().getBody());

			// Display happens on the messaging callback, so the title and body from the payload
			// are used exactly as received.
			showNotification(remoteMessage);
		}
	}

	/**
	 * Does nothing below API 26, where channels do not exist. On later versions the existence
	 * check returns early, so the channel is created once with high importance and later calls
	 * change nothing.
	 */
	private void createDefaultNotificationChannel(NotificationManager notificationManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// check if notification channel already exists
			if (notificationManager.getNotificationChannel(DEFAULT_NOTIFICATION_CHANNEL) != null) {
				// channel already exists. no need to create
				return;
			}

			// The channel label comes from a string resource, so system settings show it in the
			// device language.
			String channelName = getString(R.string.fcm_fallback_notification_channel_label);
			// checkstyle:off
			NotificationChannel channel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL, channelName, NotificationManager.IMPORTANCE_HIGH);
			// checkstyle:on
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void showNotification(RemoteMessage remoteMessage) {
		// Repeats the caller's check so that getNotification() below is non-null even when this
		// method is called from elsewhere.
		if (remoteMessage.getNotification() == null) {
			return;
		}

		// create an intent with the app's uri scheme that opens the app
		Uri scheme = new Uri.Builder().scheme(getString(R.string.app_uri_scheme)).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, scheme);
		// Restricting the intent to this package means it resolves only to this app's activities,
		// even when other apps handle the same scheme.
		intent.setPackage(getApplicationContext().getPackageName());
		// CLEAR_TOP reuses an existing instance of the target activity and drops the activities
		// above it, instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final int requestCode = 0 /* Request code */;
		final int pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT;
		// With FLAG_ONE_SHOT the pending intent can be sent only once, which matches the
		// auto-cancel set on the notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, pendingIntentFlags);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, DEFAULT_NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.icon_info)
				.setContentTitle(remoteMessage.getNotification().getTitle())
				.setContentText(remoteMessage.getNotification().getBody())
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		// requireNonNull turns a missing notification service into an immediate
		// NullPointerException.
		NotificationManager notificationManager =
				Objects.requireNonNull((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

		// On API 26+ a notification posted to a channel that does not exist is not shown, so the
		// channel must exist before notify.
		createDefaultNotificationChannel(notificationManager);

		final int notificationId = 0;
		// With a fixed id of 0, each notify replaces the notification currently shown rather than
		// adding another.
		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		LoggerFactory.getLogger(MyFirebaseMessagingService.class).debug("push token received" + token);
		// setPushToken sends null instead of this token when push is disabled at the time it runs.
		PushNotificationManager.setPushToken(this, token);
	}
}
