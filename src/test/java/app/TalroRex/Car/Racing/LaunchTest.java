/*
 * Launches Main through Launch.start and checks in one test that the first screen shows only the
 * menu, that the start button has a non-default typeface, that the music plays at half volume,
 * that an AdView sits in the admob container and that analytics has recorded a screen hit.
 */
package app.TalroRex.Car.Racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test public void launch_shows_the_menu_plays_music_adds_the_banner_and_sends_the_screen_hit()
	{
		Main main = Launch.start().get();

		assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.game).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.config).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.result).getVisibility());
		assertNotEquals(Typeface.DEFAULT, ((TextView) main.findViewById(R.id.btn_start)).getTypeface());

		ShadowMediaPlayer music = shadowOf(main.mp);
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
		// Only the left channel is read, and the expected unmuted level of 0.5 is compared with
		// zero tolerance.
		assertEquals(0.5f, music.getLeftVolume(), 0);

		assertTrue(((ViewGroup) main.findViewById(R.id.admob)).getChildAt(0) instanceof AdView);

		CarRacingHT app = (CarRacingHT) main.getApplication();
		// getTracker caches one tracker per name, so this is the tracker Main sent through, and
		// the stub Tracker stores each sent hit with the current screen name under "screen".
		assertEquals("Car Racing: HT Game Play", app.getTracker(CarRacingHT.TrackerName.APP_TRACKER).hits.get(0).get("screen"));
	}
}
