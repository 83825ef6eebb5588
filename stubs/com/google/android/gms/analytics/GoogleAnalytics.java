// Stand-in for Google Analytics: it makes trackers and logs activity starts and stops. No network.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics
{
	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) { return instance; }

	public Tracker newTracker(String trackingId) { return new Tracker(trackingId); }

	public void reportActivityStart(Activity activity) { Log.i("GoogleAnalytics", "start " + activity.getLocalClassName()); }

	public void reportActivityStop(Activity activity) { Log.i("GoogleAnalytics", "stop " + activity.getLocalClassName()); }
}
