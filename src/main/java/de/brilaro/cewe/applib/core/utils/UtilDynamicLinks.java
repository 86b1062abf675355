package de.brilaro.cewe.applib.core.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;

import org.slf4j.LoggerFactory;

import std.Procedure;

/**
 * Utility for the Firebase Dynamic Links handling / parsing
 */
public class UtilDynamicLinks {

	/**
	 * Parses Dynamic Deep link Intent and calls the given callback if an actual deep link is found
	 */
	public static void parseDynamicLink(Intent intent, Procedure<Uri> callback) {
		// The call is asynchronous and returns at once. Without an executor argument, the Play
		// Services task listeners run on the main thread.
		FirebaseDynamicLinks.getInstance()
				.getDynamicLink(intent)
				.addOnSuccessListener(pendingDynamicLinkData -> {
					// Get deep link from result
					// (may be null if no link is found)
					if (pendingDynamicLinkData != null) {
						// The callback runs only when link data is present. Without it, the event
						// is only logged.
						Uri deepLink = pendingDynamicLinkData.getLink();
						LoggerFactory.getLogger(UtilDynamicLinks.class).info("dynlink:success " + deepLink);
						callback.apply(deepLink);
					} else {
						LoggerFactory.getLogger(UtilDynamicLinks.class).info("dynlink:success NO DEEPLINK");
					}
				})
				.addOnFailureListener(e -> {
					// TODO Notify user about the error. There was a problem getting the dynamic link.
					LoggerFactory.getLogger(UtilDynamicLinks.class).error("dynlink:error", e);
				})
				.addOnCompleteListener(task -> {
					// The complete listener runs after either success or failure, so this line is
					// logged in both cases.
					LoggerFactory.getLogger(UtilDynamicLinks.class).info("dynlink:completed");
				})
				.addOnCanceledListener(() -> {
					LoggerFactory.getLogger(UtilDynamicLinks.class).info("dynlink:canceled");
				});
	}

	/**
	 * For DEV only: Shows a dialog displaying deeplink + dynamic deep link
	 */
	public static void showDeeplinkOnDevelopmentMode(Context ctx, Intent intent){
		// The plain deep link is shown only for ACTION_VIEW intents. Dynamic link parsing below
		// runs for every intent, so both dialogs can appear.
		if(intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			LoggerFactory.getLogger(UtilDynamicLinks.class).info("deeplink:success " + intent.getDataString());
			UtilDialog.showMessageOnDevelopmentMode(ctx, "Received deeplink: \n" + intent.getDataString());
		}


		UtilDynamicLinks.parseDynamicLink(intent, uri -> {
			UtilDialog.showMessageOnDevelopmentMode(ctx, "Received firebase dynamic deeplink: \n" + uri);

		});
	}

}
