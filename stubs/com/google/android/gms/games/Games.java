// Stand-in for the Play Games leaderboards and achievements, which no registry serves.
// Scores and unlocked achievements are kept in memory in the signed-in client; the intents
// name the screen they would open. No network.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games
{
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final AchievementsApi Achievements = new AchievementsApi();

	public static final class LeaderboardsApi
	{
		public void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			if (client.isConnected()) client.scores.put(leaderboardId, score);
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
		{
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard", leaderboardId);
		}
	}

	public static final class AchievementsApi
	{
		public void unlock(GoogleApiClient client, String achievementId)
		{
			if (client.isConnected()) client.achievements.add(achievementId);
		}

		public Intent getAchievementsIntent(GoogleApiClient client)
		{
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}
	}
}
