// Stand-in for the Google Analytics tracker: hits are kept in memory and logged, not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
	private final String trackingId;
	private String screenName;
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) { this.trackingId = trackingId; }

	public void enableAdvertisingIdCollection(boolean enabled) {}

	public void setScreenName(String screenName) { this.screenName = screenName; }

	/**
	 * Keeps the hit in memory with the screen name, whereas the real tracker sends it.
	 */
	public void send(Map<String, String> params)
	{
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("screen", screenName);
		hits.add(hit);
		Log.i("Tracker", trackingId + " " + hit);
	}
}
