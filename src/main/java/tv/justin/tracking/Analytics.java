/*
 * Forwards an activity's start and stop to the EasyTracker obtained from that activity, keeping no
 * state of its own.
 */
package tv.justin.tracking;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Reports activity starts and stops to Google Analytics.
 */
public class Analytics {
	public static void onActivityStart(Activity activity) {
		EasyTracker.getInstance(activity).activityStart(activity);
	}

	public static void onActivityStop(Activity activity) {
		EasyTracker.getInstance(activity).activityStop(activity);
	}
}
