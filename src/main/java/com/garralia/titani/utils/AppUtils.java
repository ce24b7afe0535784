/*
 * A single helper that offers a text message to any app that accepts plain-text sends. The app
 * name serves as both the message subject and the chooser title.
 */
package com.garralia.titani.utils;

import android.app.Activity;
import android.content.Intent;

public class AppUtils {

	/**
	 * Sends the message as plain text through the system's share chooser, with the app name as
	 * subject.
	 */
	public static void shareToSocialApps(Activity activity, String appName, String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		activity.startActivity(Intent.createChooser(intent, appName));
	}
}
