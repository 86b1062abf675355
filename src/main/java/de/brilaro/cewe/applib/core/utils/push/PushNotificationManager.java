package de.brilaro.cewe.applib.core.utils.push;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.concurrent.executors.ForkedExecutorService;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;

/**
 * Firebase specific push notification support: sets up the notification channels
 * and forwards the push token to the XTCI service.
 */
public class PushNotificationManager {
	/**
	 * Created on first use in fork() with a single thread, so token updates and deletions run in
	 * the order they were submitted.
	 */
	private static ForkedExecutorService forkedExecutorService;

    /**
	 * Tells whether notifications are enabled or not.
	 *
	 * @return {@code true} if notification are enabled, {@code false} otherwise
	 */
    public static boolean isPushEnabled() {
    	// The push enabled state is the FCM auto-init flag.
    	return FirebaseMessaging.getInstance().isAutoInitEnabled();
    }

    /**
     * Enables or disables push notifications.
     *
     * @param enabled {@code true} to enable push notifications, {@code false} to disable them and delete the instance id
     */
    public static void setPushEnabled(Context context, boolean enabled) {
    	FirebaseMessaging.getInstance().setAutoInitEnabled(enabled);
		// After the flag changes, this either fetches a token and sends it to the backend, or
		// sends null.
		initPushToken(context);

		if (!enabled) {
			fork(() -> {
				try {
					FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
					// Deleting the instance id invalidates the current token. The call is retried
					// through Interrupt.withExponentialBackoff, and a final failure is only
					// logged.
					Interrupt.withExponentialBackoff(12, firebaseInstanceId::deleteInstanceId);
				} catch (InterruptedException | IOException e) {
					LoggerFactory.getLogger(PushNotificationManager.class).warn("could not delete push token", e);
				}
			});
		}
	}

	/**
	 * getIdentifier returns 0 for an unknown name, and getString(0) then throws
	 * Resources.NotFoundException.
	 */
	private static String getStringResourceByName(Context context, String stringResourceName) {
		String packageName = context.getApplicationContext().getPackageName();
		int resId = context.getResources()
				.getIdentifier(stringResourceName, "string", packageName);
		return context.getString(resId);
	}

	/**
	 * Groups are created before channels so that setGroup can refer to them. The method runs on
	 * every token init, and Android updates channels and groups that already exist instead of
	 * duplicating them.
	 */
	public static void setupNotificationChannels(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// if android API version is below 26 we have nothing to do
			return;
		}

		NotificationManager notificationManager =
				Objects.requireNonNull((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

		PushNotificationConfiguration configuration = PushNotificationConfiguration.getInstance(context);

		for (PushNotificationChannelGroup group : configuration.getGroups()) {
			String channelGroupResString = getStringResourceByName(context, group.getGroupNameRes());

			NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(group.getGroupId(),
					channelGroupResString);
			notificationManager.createNotificationChannelGroup(notificationChannelGroup);
		}

		for (PushNotificationChannel channel : configuration.getChannels()) {
			String channelResString = getStringResourceByName(context, channel.getChannelNameRes());

			// put this channel into the group (might be null)
			NotificationChannel notificationChannel = new NotificationChannel(channel.getChannelId(), channelResString, NotificationManager.IMPORTANCE_DEFAULT);
			// A null group id leaves the channel ungrouped.
			notificationChannel.setGroup(channel.getGroupId());
			notificationChannel.setDescription(getStringResourceByName(context, channel.getChannelDescriptionRes()));
			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	public static void initPushToken(Context context){
		if(isPushEnabled()) {
			fork(() -> {
					// Runs on the push thread, so the XML parse and channel setup stay off the
					// caller's thread.
					setupNotificationChannels(context);
					try {
						// try to receive and set the push Token (with exponential backoff)
						String pushToken = Interrupt.withExponentialBackoff(12, PushNotificationManager::getPushToken);
						setPushToken(context, pushToken);
					} catch (InterruptedException | ExecutionException e) {
						// the token could not be fetched; nothing to update
					}
				}
			);
		}else{
			// When push is disabled, the backend receives null.
			setPushToken(context, null);
		}
	}

	/**
	 * <b>CAUTION:<b/> Do <b>NOT</b> use this method on the main application thread, since this method is blocking until the push token can be retrieved
	 * this method is blocking
	 *
	 * @return the fcm push token or null if push is not enabled
	 */
	@Nullable
	@NotInMain
	public static String getPushToken() throws InterruptedException, ExecutionException {
		// Returns null when push is disabled, without contacting Firebase.
		if(isPushEnabled()) {
			SettableFuture<String> pushTokenFuture = SettableFuture.create();

			FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
			firebaseInstanceId.getInstanceId()
					.addOnSuccessListener(result -> pushTokenFuture.set(result.getToken()))
					.addOnFailureListener(e -> {
						LoggerFactory.getLogger(PushNotificationManager.class).error("could not fetch push token", e);
						pushTokenFuture.setException(e);
						});

			// Blocks until a listener completes the future. A Firebase failure is rethrown as an
			// ExecutionException.
			return pushTokenFuture.get();
		} else {
			return null;
		}
	}

	/**
	 * Forks the specified runnable to a forked executor which uses only a single thread.
	 * This executor is used for sending push token updates to the XTCI service.
	 *
	 * @param runnable the task to execute
	 */
	protected static void fork(@NotNull Runnable runnable) {
		if (forkedExecutorService == null) {
			forkedExecutorService = new ForkedExecutorService(1, new ThreadGroup("push manager"));
		}
		forkedExecutorService.execute(runnable);
	}

	/**
	 * This method is thought to be called when we receive a new pushToken from google firebase.
	 * This push token is then used by our backend to send push notifications to this device.
	 *
	 * @param pushToken the new push token, or null to clear it
	 */
	public static void setPushToken(Context context, String pushToken) {
		 AbsApplicationCewe.onXtciService(context, xtciService ->
		 {
			 // make sure the given pushToken can't be used when push Managing is disabled
			 String effectivePushToken = isPushEnabled() ? pushToken : null;
			 // The backend call runs on the push thread. Failures are logged and not retried.
			 fork(() -> {
				 try {
					 xtciService.updatePushToken(effectivePushToken);
				 } catch (XTCIException e) {
					 LoggerFactory.getLogger(PushNotificationManager.class).warn("could not refresh push token", e);
				 }
			 });
		 });
	}
}
