// Stand-in for the Play services client handed out by BaseGameActivity. It keeps the
// connection state and, in memory, what Games submits through it. No network.
package com.google.android.gms.common.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient
{
	private boolean connected;
	public final Map<String, Long> scores = new HashMap<String, Long>();
	public final Set<String> achievements = new HashSet<String>();

	public boolean isConnected() { return connected; }

	public void connect() { connected = true; }

	public void disconnect() { connected = false; }
}
