// Stand-in for the Play Games sign-in base activity (BaseGameUtils), which no registry serves.
// A sign-in the user asks for succeeds at once and calls back; sign-out disconnects. No network.
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity
{
	private final GoogleApiClient client = new GoogleApiClient();

	public GoogleApiClient getApiClient() { return client; }

	public void beginUserInitiatedSignIn()
	{
		client.connect();
		onSignInSucceeded();
	}

	public void signOut() { client.disconnect(); }

	public abstract void onSignInSucceeded();

	public abstract void onSignInFailed();
}
