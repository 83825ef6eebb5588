/*
 * Starts a race before each test with a fresh Main, animator durations scaled to zero and
 * btn_start clicked, then advances time with Launch.run to check the game rules: start positions,
 * steering by buttons and by tilt, braking, road scrolling, coin and time pickups, crashes,
 * time-up, and how the best score and Play Games results are stored. Most tests first hide the
 * cars with clear_cars so that no crash ends the round early. The expected positions assume a play
 * area 470 pixels high.
 */
package app.TalroRex.Car.Racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.TalroRex.Car.Racing.Launch.run;

import android.animation.ValueAnimator;
import android.hardware.Sensor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** A race from btn_start to the result screen, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RaceTest
{
	Main main;

	@Before public void start_a_race()
	{
		ValueAnimator.setDurationScale(0);
		main = Launch.start().get();
		main.findViewById(R.id.btn_start).performClick();
	}

	String text(int id) { return ((TextView) main.findViewById(id)).getText().toString(); }

	/** Takes the three cars off the road so a drive ends in no crash. */
	void clear_cars() { for (ImageView car : main.cars) car.setVisibility(View.GONE); }

	void put_on_hero(View v)
	{
		v.setX(main.hero.getX());
		v.setY(main.hero.getY());
	}

	/** Holding the button for 2 s at least halves the speed. */
	void assert_holding_brakes(int button)
	{
		// The speed is sampled when the press begins, so from 10, for example, speed_y must be
		// below 5 after two seconds of holding.
		float speed = main.speed_y;
		main.findViewById(button).setPressed(true);
		run(2000);
		assertTrue(main.speed_y < speed / 2);
	}

	@Test public void start_places_everything_and_runs_both_loops()
	{
		assertEquals(View.VISIBLE, main.findViewById(R.id.game).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main).getVisibility());
		assertEquals("20", text(R.id.txt_time));
		// The hero starts at x 145 and at y 470 - 160 = 310.
		assertEquals(145f, main.hero.getX(), 0);
		assertEquals(470 - 160f, main.hero.getY(), 0);
		// Each car starts above the screen, each coin at least one screen height (470) above it
		// and each time pickup at least ten screen heights (4700) above.
		for (int i = 0; i < 3; i++)
		{
			assertTrue(main.cars.get(i).getY() < 0);
			assertTrue(main.coins.get(i).getY() <= -470);
			assertTrue(main.times.get(i).getY() <= -4700);
		}
		// The set has size 3 only if no two of the three cars share a speed.
		assertEquals(3, new HashSet<Float>(main.cars_speed).size());
		clear_cars();
		float road = main.road0.getY();
		run(1000);
		assertEquals("19", text(R.id.txt_time));
		// The road scrolls down, so its y grows.
		assertTrue(main.road0.getY() > road);
	}

	@Test public void buttons_steer_within_the_band_and_brake()
	{
		clear_cars();
		run(2000);
		main.findViewById(R.id.btn_left).setPressed(true);
		run(100);
		assertTrue(main.hero.getRotation() < 0);
		run(2000);
		// Within 100 ms left tilts the hero to a negative rotation, and two more seconds pin its x
		// at 160 - 75 = 85.
		assertEquals(160 - 75f, main.hero.getX(), 0);
		main.findViewById(R.id.btn_left).setPressed(false);
		main.findViewById(R.id.btn_right).setPressed(true);
		run(3000);
		// Three seconds of right pin x at 160 + 75 - 30 = 205, and the 30 subtracted on this side
		// only is the same 30 the crash test uses for the hero in (64 - 30) / 2.
		assertEquals(160 + 75 - 30f, main.hero.getX(), 0);
		main.findViewById(R.id.btn_right).setPressed(false);

		assert_holding_brakes(R.id.btn_break);
	}

	@Test public void road_tiles_leapfrog_and_keep_covering_the_screen()
	{
		clear_cars();
		run(5000);
		ImageView[] roads = { main.road0, main.road1, main.road2 };
		float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
		for (ImageView road : roads)
		{
			top = Math.min(top, road.getY());
			bottom = Math.max(bottom, road.getY() + road.getHeight());
		}
		// After five seconds the three tiles together must still reach from 0 or above down to at
		// least 470, so a tile that ran off the bottom must have been placed back above.
		assertTrue(top <= 0);
		assertTrue(bottom >= 470);
	}

	@Test public void tilt_steers_and_any_button_brakes()
	{
		// Tilt control is switched on after btn_start, so the test depends on Main reading
		// "control" later than the start of the race.
		main.sp.edit().putBoolean("control", true).commit();
		clear_cars();
		run(2000);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		float x = main.hero.getX();
		// An x reading of +5 must move the hero left within 10 ms.
		main.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 5, 0, 0 }).build());
		run(10);
		assertTrue(main.hero.getX() < x);
		// below the threshold of sensitivity 5 the hero is not steered
		main.speed_x = 0;
		main.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { -1.2f, 0, 0 }).build());
		assertEquals(0, main.speed_x, 0);

		// With tilt control, btn_left brakes instead of steering.
		assert_holding_brakes(R.id.btn_left);
	}

	@Test public void a_coin_taken_adds_10_hides_and_comes_back()
	{
		clear_cars();
		put_on_hero(main.coins.get(0));
		// 10 ms with coin 0 on the hero scores 10 and hides it, and after 100 ms more the score is
		// still 10, so a hidden coin is not counted twice.
		run(10);
		assertEquals(10, main.score);
		assertEquals(View.GONE, main.coins.get(0).getVisibility());
		run(100);
		assertEquals(10, main.score);
		// Waits up to 120 × 25 ms = 3 s for the coin to reappear above the screen.
		for (int i = 0; i < 120 && main.coins.get(0).getVisibility() == View.GONE; i++) run(25);
		assertEquals(View.VISIBLE, main.coins.get(0).getVisibility());
		assertTrue(main.coins.get(0).getY() < 0);
	}

	@Test public void a_time_pickup_taken_adds_10_seconds()
	{
		clear_cars();
		put_on_hero(main.times.get(1));
		run(10);
		// The pickup takes the clock from 20 to 30, and it keeps counting to 29 one second later.
		assertEquals("30", text(R.id.txt_time));
		assertEquals(View.GONE, main.times.get(1).getVisibility());
		run(1000);
		assertEquals("29", text(R.id.txt_time));
	}

	@Test public void a_crash_explodes_stops_the_clock_and_shows_the_result()
	{
		main.score = 40;
		put_on_hero(main.cars.get(2));
		run(10);
		assertEquals(View.GONE, main.hero.getVisibility());
		// The 64-wide explosion is centred on the 30-wide hero, so its x is the hero's x minus (64
		// - 30) / 2 = 17.
		assertEquals(main.hero.getX() - (64 - 30) / 2, main.explode.getX(), 0);
		assertEquals("Game over", ShadowToast.getTextOfLatestToast());
		run(2900);
		// The clock stays at 20 through 2.9 s while the game screen remains, and by 3.1 s the
		// result shows.
		assertEquals("20", text(R.id.txt_time));
		assertEquals(View.VISIBLE, main.findViewById(R.id.game).getVisibility());
		run(200);
		assertEquals(View.VISIBLE, main.findViewById(R.id.result).getVisibility());
		assertEquals("Score: 40", text(R.id.txt_result));
		// 40 is also the best because nothing was stored before.
		assertEquals("Best: 40", text(R.id.txt_high_result));
	}

	@Test public void time_up_stops_both_loops_and_shows_the_result()
	{
		clear_cars();
		// With one second left, one second of time must show 0 and fire time-up.
		main.t = 1;
		run(1000);
		assertEquals("0", text(R.id.txt_time));
		assertEquals("Time is up", ShadowToast.getTextOfLatestToast());
		float road = main.road0.getY();
		run(2000);
		assertEquals(road, main.road0.getY(), 0);
		run(1000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.result).getVisibility());
		assertEquals("Score: 0", text(R.id.txt_result));
		// Clicking the result panel returns to the menu.
		main.findViewById(R.id.result).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
	}

	@Test public void the_best_score_is_kept_only_when_beaten()
	{
		main.score = 50;
		main.STOP.run();
		main.score = 30;
		main.STOP.run();
		// 30 does not replace the stored 50, and 70 does, while the result line always shows the
		// round's own score.
		assertEquals(50, main.sp.getInt("score", 0));
		assertEquals("Score: 30", text(R.id.txt_result));
		assertEquals("Best: 50", text(R.id.txt_high_result));
		main.score = 70;
		main.STOP.run();
		assertEquals(70, main.sp.getInt("score", 0));
	}

	@Test public void the_result_submits_the_best_and_unlocks_each_threshold_only_when_signed_in()
	{
		GoogleApiClient client = main.getApiClient();
		main.score = 1500;
		main.STOP.run();
		// Signed out, the stub Games calls ignore the client, so nothing is recorded.
		assertTrue(client.achievements.isEmpty());
		assertTrue(client.scores.isEmpty());

		main.findViewById(R.id.btn_sign).performClick();
		main.score = 1500;
		main.STOP.run();
		assertEquals(new HashSet<String>(Arrays.asList("achievement_score_100", "achievement_score_200", "achievement_score_300",
				"achievement_score_400", "achievement_score_500", "achievement_score_600", "achievement_score_700",
				"achievement_score_800", "achievement_score_900", "achievement_score_1000", "achievement_score_1500")), client.achievements);
		assertEquals(1500L, (long) client.scores.get("leaderboard_best_score"));
		main.score = 10000;
		main.STOP.run();
		// 1500 unlocks eleven achievements, one per hundred up to 1000 plus 1500, and 10000 brings
		// the set to 20, with the set keeping each repeat once.
		assertEquals(20, client.achievements.size());
	}
}
