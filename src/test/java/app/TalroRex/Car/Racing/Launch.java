package app.TalroRex.Car.Racing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs Main as Android's launcher does, taps the buttons named in -Dtaps (ids, comma
 * separated, two seconds apart) and saves what the screen shows to target/screen.png.
 * Run with: mvn -q test -Dtest=Launch [-Dtaps=btn_start]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
	/** Starts Main from the launcher's intent; the host decodes every sound as one second long. */
	static ActivityController<Main> start()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("app.TalroRex.Car.Racing", Main.class.getName());
		return Robolectric.buildActivity(Main.class, launcher).setup();
	}

	/** Lets the given time pass on the main looper. */
	static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	@Test public void start_main() throws Exception
	{
		Main main = start().get();
		for (String id : System.getProperty("taps", "").split(","))
		{
			if (id.isEmpty()) continue;
			main.findViewById(main.getResources().getIdentifier(id, "id", main.getPackageName())).performClick();
			run(2000);
		}
		shadowOf(Looper.getMainLooper()).idle();
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png (" + bitmap.getWidth() + " x " + bitmap.getHeight() + ")");
	}
}
