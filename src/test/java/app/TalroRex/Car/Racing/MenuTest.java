/*
 * Drives Main through Robolectric to check what surrounds a race: pausing by btn_play and by the
 * activity lifecycle, teardown, the settings panel and its persistence into a new launch, Play
 * Games sign-in with the leaderboard and achievement buttons, and the back key on each screen.
 * launch gives each test a fresh activity with animator durations scaled to zero. Time moves only
 * through Launch.run, which idles the main looper, so the 20-second clock and the road advance
 * exactly as far as a test says. Sign-in and Games calls reach the stub client, whose scores and
 * achievements the tests read.
 */
package app.TalroRex.Car.Racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.TalroRex.Car.Racing.Launch.run;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;


/** Pause and resume, settings, sign-in, leaderboard, achievements and the back key. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	ActivityController<Main> controller;
	Main main;

	@Before public void launch()
	{
		// With a duration scale of zero, any ValueAnimator that Main starts ends at once instead
		// of needing looper time.
		ValueAnimator.setDurationScale(0);
		controller = Launch.start();
		main = controller.get();
	}

	void click(int id) { main.findViewById(id).performClick(); }

	String text(int id) { return ((TextView) main.findViewById(id)).getText().toString(); }

	/** Starts a race with the cars off the road, so it lasts. */
	void race()
	{
		click(R.id.btn_start);
		for (View car : main.cars) car.setVisibility(View.GONE);
	}

	/**
	 * Polls Robolectric's queue of started activities, so each call consumes one intent and gives
	 * null once nothing new was started.
	 */
	Intent opened() { return shadowOf(main).getNextStartedActivity(); }

	/**
	 * Timeline: one second of racing takes the clock from 20 to 19, the first click pauses so
	 * three more seconds leave it at 19 with road0 unmoved, and the second click resumes so one
	 * more second gives 18.
	 */
	@Test public void btn_play_pauses_and_resumes_the_race()
	{
		race();
		run(1000);
		click(R.id.btn_play);
		float road = main.road0.getY();
		run(3000);
		assertEquals("19", text(R.id.txt_time));
		assertEquals(road, main.road0.getY(), 0);
		click(R.id.btn_play);
		run(1000);
		assertEquals("18", text(R.id.txt_time));
	}

	/**
	 * A lifecycle pause must mute the music and freeze the clock and the road, and a resume must
	 * bring back volume 0.5 and both loops, so one second later the clock reads 19 and road0 has
	 * moved.
	 */
	@Test public void leaving_stops_the_race_and_music_and_coming_back_restores_them_in_a_live_round()
	{
		race();
		controller.pause();
		assertEquals(0f, shadowOf(main.mp).getLeftVolume(), 0);
		float road = main.road0.getY();
		run(3000);
		assertEquals("20", text(R.id.txt_time));
		assertEquals(road, main.road0.getY(), 0);
		controller.resume();
		assertEquals(0.5f, shadowOf(main.mp).getLeftVolume(), 0);
		run(1000);
		assertEquals("19", text(R.id.txt_time));
		assertNotEquals(road, main.road0.getY(), 0);

		// after a crash the round is over: coming back does not restart the clock
		main.cars.get(0).setVisibility(View.VISIBLE);
		// Car 0 placed on the hero with 10 ms of time is expected to crash, and after that the
		// clock stays at 19 through a pause, a resume and two more seconds.
		main.cars.get(0).setX(main.hero.getX());
		main.cars.get(0).setY(main.hero.getY());
		run(10);
		controller.pause();
		controller.resume();
		run(2000);
		assertEquals("19", text(R.id.txt_time));
	}

	@Test public void destroy_releases_the_music_and_the_sensor()
	{
		race();
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// Runs the full teardown, after which the player must be in END, Main must no longer be a
		// sensor listener and the handler h must hold no MOVE callback.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(main.mp).getState());
		assertFalse(shadowOf(sensors).hasListener(main));
		assertFalse(main.h.hasCallbacks(main.MOVE));
	}

	@Test public void settings_are_saved_and_restored_on_the_next_launch()
	{
		click(R.id.btn_config);
		assertEquals(View.VISIBLE, main.findViewById(R.id.config).getVisibility());
		SeekBar seek = main.findViewById(R.id.seek_accelerometer);
		assertEquals(5, seek.getProgress());
		assertFalse(seek.isEnabled());

		click(R.id.config_mute);
		assertEquals(0f, shadowOf(main.mp).getLeftVolume(), 0);
		click(R.id.config_control);
		assertTrue(seek.isEnabled());
		seek.setProgress(8);
		// The listener is called by hand because setProgress from code does not call
		// onStopTrackingTouch the way the end of a drag does.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);

		controller.pause();
		controller.resume();
		// A pause and resume must not undo the mute.
		assertEquals(0f, shadowOf(main.mp).getLeftVolume(), 0);

		// A second activity in the same test reads the same shared preferences, so it must start
		// muted, with tilt control checked and the seek bar enabled at 8.
		Main next = Launch.start().get();
		assertTrue(((Switch) next.findViewById(R.id.config_mute)).isChecked());
		assertEquals(0f, shadowOf(next.mp).getLeftVolume(), 0);
		assertTrue(((Switch) next.findViewById(R.id.config_control)).isChecked());
		assertTrue(next.findViewById(R.id.seek_accelerometer).isEnabled());
		assertEquals(8, ((SeekBar) next.findViewById(R.id.seek_accelerometer)).getProgress());

		// unmuting brings the music back
		next.findViewById(R.id.config_mute).performClick();
		assertEquals(0.5f, shadowOf(next.mp).getLeftVolume(), 0);
	}

	@Test public void btn_sign_signs_in_and_out_and_its_label_follows()
	{
		click(R.id.btn_sign);
		assertTrue(main.getApiClient().isConnected());
		assertEquals("Sign out", text(R.id.btn_sign));
		click(R.id.btn_sign);
		assertFalse(main.getApiClient().isConnected());
		assertEquals("Sign in", text(R.id.btn_sign));
	}

	@Test public void btn_leaderboard_signs_in_submits_the_best_and_opens_the_board()
	{
		// The best score is written straight into Main's preferences under "score", and the click
		// must sign in, submit that value under "leaderboard_best_score" and open the board.
		main.sp.edit().putInt("score", 120).commit();
		click(R.id.btn_leaderboard);
		assertTrue(main.getApiClient().isConnected());
		assertEquals(120L, (long) main.getApiClient().scores.get("leaderboard_best_score"));
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", opened().getAction());

		// Already signed in, the click submits the newer best of 130 in place of 120 and opens the
		// board again.
		main.sp.edit().putInt("score", 130).commit();
		click(R.id.btn_leaderboard);
		assertEquals(130L, (long) main.getApiClient().scores.get("leaderboard_best_score"));
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", opened().getAction());

		// signing in with the sign button alone opens no board
		click(R.id.btn_sign);
		// The client is signed in at this point, so the first click signs out and the second signs
		// back in, and because opened() already consumed the board intents, null means this
		// sign-in started nothing.
		click(R.id.btn_sign);
		assertNull(opened());
	}

	@Test public void btn_achievements_signs_in_first_then_opens_the_achievements()
	{
		click(R.id.btn_achievements);
		assertTrue(main.getApiClient().isConnected());
		// The first click only signs in, and the achievements screen opens only on the second.
		assertNull(opened());
		click(R.id.btn_achievements);
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", opened().getAction());
	}

	@Test public void back_in_a_race_cancels_every_loop_and_returns_to_the_menu()
	{
		race();
		run(1000);
		main.onBackPressed();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
		// All three handler runnables must be removed, or a loop would keep running behind the
		// menu.
		assertFalse(main.h.hasCallbacks(main.MOVE) || main.h.hasCallbacks(main.TIMER) || main.h.hasCallbacks(main.STOP));

		click(R.id.btn_config);
		main.onBackPressed();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
		// STOP is run directly here so that back is also checked from the state it leaves, as it
		// was just checked from the config panel.
		main.STOP.run();
		main.onBackPressed();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
	}

	@Test public void back_on_the_menu_asks_to_rate()
	{
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button handler is delivered through the main looper, so run(0) lets the
		// click take effect; positive opens the app's store page, neutral the developer page and
		// negative finishes the activity.
		run(0);
		assertEquals("http://play.google.com/store/apps/details?id=app.TalroRex.Car.Racing", opened().getDataString());

		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		run(0);
		assertTrue(opened().getDataString().startsWith("http://play.google.com/store/apps/developer?id="));

		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run(0);
		assertTrue(main.isFinishing());
	}
}
