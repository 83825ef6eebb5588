package app.TalroRex.Car.Racing;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class CarRacingHT extends Application 
{
	// google analytics property of the game
	static final String PROPERTY_ID = "UA-00000000-0";
	
	public enum TrackerName { APP_TRACKER }
	
	final HashMap <TrackerName, Tracker> trackers = new HashMap <TrackerName, Tracker> ();
	
	// one tracker per name, made on first use
	synchronized Tracker getTracker(TrackerName name) 
	{
		if (!trackers.containsKey(name)) trackers.put(name, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		return trackers.get(name);
	}
}
