/*
 * Runs a car racing game inside one activity that switches four sections (menu, game, settings,
 * result) by visibility. START resets the round and starts two handler loops on the main thread.
 * MOVE runs every 10 ms: it scrolls the road, traffic, time pickups and coins by the hero's
 * forward speed, applies steering and detects collisions. TIMER runs every second and counts down
 * the time left. A crash or the timer reaching zero schedules STOP, which saves the high score,
 * reports to game services and shows the result. Steering comes from on-screen buttons or, when
 * the control setting is on, from accelerometer events that write the same speed_x field MOVE
 * reads.
 */
package app.TalroRex.Car.Racing;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the game-services base activity and as its own accelerometer listener; the handler loops
 * and the sensor callbacks both run on the main thread, so the shared fields are never touched
 * concurrently.
 */
public class Main extends BaseGameActivity implements SensorEventListener 
{
	/**
	 * Interstitial ad; STOP shows the loaded ad and at once loads the next one.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);	 	
	/**
	 * Created only when a network is active at startup, so it can stay null; onDestroy checks for
	 * that.
	 */
	AdView adMob_smart;		
	ImageView hero, road0, road1, road2;		
	ImageView explode;
	AnimationDrawable anim_explode;	
	final Handler h = new Handler();
	/**
	 * The four lists hold three entries each and are indexed together: slot i of cars, times,
	 * coins and cars_speed forms one lane of spawned objects.
	 */
	final List <ImageView> cars = new ArrayList <ImageView> ();
	final List <ImageView> times = new ArrayList <ImageView> ();
	final List <ImageView> coins = new ArrayList <ImageView> ();
	/**
	 * Per-car upward speed in pixels per tick, subtracted from the hero's speed; starts at 0 and
	 * random_car replaces it with a distinct whole value from 4 to 9.
	 */
	final List <Float> cars_speed = new ArrayList <Float> ();	
	MediaPlayer mp; 
	SoundPool sndpool;
	int snd_explode, snd_game_over, snd_time, snd_time_up, snd_coin, snd_go;  
	/**
	 * Id of the visible section; show_section keeps it in step with the screen, and onBackPressed
	 * and onResume branch on it.
	 */
	int current_section = R.id.main; 
	SharedPreferences sp;
    SensorManager sensorManager;
	SharedPreferences.Editor ed; 
	int screen_width, screen_height;
	/**
	 * score counts collected coins at 10 points each; t is the seconds left, reset to 20 by START.
	 */
	int score, t;
	/**
	 * Hero velocity in pixels per MOVE tick: speed_y is forward speed, which scrolls the world
	 * down, and speed_x is sideways drift.
	 */
	float speed_x, speed_y;
	boolean game_paused;
	/**
	 * Limits in dp: max_speed caps speed_y, max_turn scales the sideways cap, and max_rotation is
	 * the tilt in degrees when speed_x equals max_turn dp.
	 */
	final int max_speed = 10;
	final int max_turn = 2;
	final int max_rotation = 5;
	final boolean show_admob_smart = true;
	/**
	 * Set by the leaderboard button so that a sign-in that finishes later still opens the
	 * leaderboard; cleared after each sign-in result.
	 */
	boolean show_leaderboard;
	
	/**
	 * Wires settings, sound, sensors and the lane lists once; a round itself begins only when
	 * START is called.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// inter-ad is active
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
		
		// The layout must be set before any findViewById below, because every later step reads its
		// views.
		setContentView(R.layout.main);
		
		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// load an ad at the beginning
		startAppAd.loadAd();
		
		// configuration
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		// One shared editor; each listener commits right after putting, so every setting is
		// written at once.
		ed = sp.edit();
		
		// google analytics
		Tracker tracker = ((CarRacingHT) getApplication()).getTracker(CarRacingHT.TrackerName.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true);
		tracker.setScreenName("Car Racing: HT Game Play");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
				
		// admob smart			
		add_admob_smart();
        
		// initial 
		hero = (ImageView) findViewById(R.id.hero);
		road0 = (ImageView) findViewById(R.id.road0);
		road1 = (ImageView) findViewById(R.id.road1);
		road2 = (ImageView) findViewById(R.id.road2);
		explode = (ImageView) findViewById(R.id.explode);
		
		// sound
		mp = new MediaPlayer();		
		try 
		{
			// The background track is read from assets and loops; it starts at volume 0, so it
			// stays silent until the mute check below raises it to 0.5.
			AssetFileDescriptor afd = getAssets().openFd("snd_bg.mp3");
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();	
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);			
			mp.setLooping(true);		
			mp.setVolume(0, 0);    
			mp.prepare();	
			mp.start();		
		} catch (Exception e) {}
		// The switch is checked before its listener is attached, so restoring the saved value does
		// not write the preference again.
		if (sp.getBoolean("mute", false)) ((Switch) findViewById(R.id.config_mute)).setChecked(true);
		else mp.setVolume(0.5f, 0.5f);
		 
		((Switch) findViewById(R.id.config_mute)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	        {  		        	
	        	// The switch mutes music only, by volume; each sound effect reads the saved mute
	        	// flag each time it plays.
	        	ed.putBoolean("mute", isChecked);
	    		ed.commit();
	    		if (isChecked) mp.setVolume(0, 0);
	    		else mp.setVolume(0.5f, 0.5f);
	        }
	    });
		
		((Switch) findViewById(R.id.config_control)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	        {  		        	
	        	// The sensitivity bar is usable only in accelerometer mode; half alpha marks it as
	        	// off.
	        	ed.putBoolean("control", isChecked);
	    		ed.commit();
	    		
	    		if (isChecked) 
	    		{
	    			findViewById(R.id.seek_accelerometer).setEnabled(true);
		    		findViewById(R.id.seek_accelerometer).setAlpha(1f);
	    		}
	    		else 
	    		{
	    			findViewById(R.id.seek_accelerometer).setEnabled(false);
		    		findViewById(R.id.seek_accelerometer).setAlpha(0.5f);
	    		}
	        }
	    });
				
		// configuration - accelerometer
		if (sp.getBoolean("control", false))
		{
			((Switch) findViewById(R.id.config_control)).setChecked(true);
			// The setChecked above runs the listener attached earlier, which re-saves control as
			// true and enables the bar the same way these two lines do.
			findViewById(R.id.seek_accelerometer).setEnabled(true);
			findViewById(R.id.seek_accelerometer).setAlpha(1f);
		}
		else
		{
			findViewById(R.id.seek_accelerometer).setEnabled(false);
			findViewById(R.id.seek_accelerometer).setAlpha(0.5f);
		}
				
		((SeekBar) findViewById(R.id.seek_accelerometer)).setProgress(sp.getInt("sensitivity", 5));
		
		((SeekBar) findViewById(R.id.seek_accelerometer)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			// The sensitivity is saved only when the finger lifts, not on every progress step; its
			// default of 5 matches the one onSensorChanged reads.
			@Override public void onStopTrackingTouch(SeekBar seekBar) 
			{
				ed.putInt("sensitivity", seekBar.getProgress());
	    		ed.commit();				
			}
		});	
				
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Accelerometer events arrive at game rate for the whole activity life, menus included;
        // onSensorChanged ignores them unless control is on, and onDestroy unregisters.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	
		// sound pool
		sndpool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		// Up to three effects play at once; if an asset fails to open, the exception is swallowed
		// and the ids not yet loaded stay 0.
		try
		{
			snd_explode = sndpool.load(getAssets().openFd("snd_explode.mp3"), 1); 
			snd_coin = sndpool.load(getAssets().openFd("snd_coin.mp3"), 1); 
			snd_time = sndpool.load(getAssets().openFd("snd_time.mp3"), 1); 
			snd_time_up = sndpool.load(getAssets().openFd("snd_time_up.mp3"), 1); 
			snd_game_over = sndpool.load(getAssets().openFd("snd_game_over.mp3"), 1); 
			snd_go = sndpool.load(getAssets().openFd("snd_go.mp3"), 1); 
		} catch (IOException e) {}
								
		// animation
		cars.add((ImageView) findViewById(R.id.car0)); cars.add((ImageView) findViewById(R.id.car1)); cars.add((ImageView) findViewById(R.id.car2));
		// The placeholder speeds of 0 are never among the values random_car draws, so they cannot
		// block its duplicate check.
		cars_speed.add(0f); cars_speed.add(0f); cars_speed.add(0f);		
		times.add((ImageView) findViewById(R.id.time0)); times.add((ImageView) findViewById(R.id.time1)); times.add((ImageView) findViewById(R.id.time2));
		coins.add((ImageView) findViewById(R.id.coin0));coins.add((ImageView) findViewById(R.id.coin1));coins.add((ImageView) findViewById(R.id.coin2));		
		// The explosion animation runs from startup; START parks it off screen and MOVE restarts
		// it at the crash point.
		anim_explode = (AnimationDrawable) getResources().getDrawable(R.drawable.explode);
		explode.setImageDrawable(anim_explode);
		anim_explode.start();
			
		// font
		Typeface font = Typeface.createFromAsset(getAssets(), "Accelerator.ttf");
		((TextView) findViewById(R.id.txt_result)).setTypeface(font);
		((TextView) findViewById(R.id.txt_high_result)).setTypeface(font);
		((TextView) findViewById(R.id.txt_time)).setTypeface(font);
		((Button) findViewById(R.id.btn_start)).setTypeface(font);
		((Button) findViewById(R.id.btn_config)).setTypeface(font);
		((Button) findViewById(R.id.btn_leaderboard)).setTypeface(font);
		((Button) findViewById(R.id.btn_achievements)).setTypeface(font);
		
		font = Typeface.createFromAsset(getAssets(), "BankGothic.ttf");
		((TextView) findViewById(R.id.txt_tap)).setTypeface(font);		
	}
	
	@SuppressLint("InlinedApi") 
	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	@Override public void onWindowFocusChanged(boolean hasFocus) 
	{
		  // Reapplied whenever the window regains focus; on releases older than the check, only
		  // the full-screen window flag set in onCreate applies.
		  super.onWindowFocusChanged(hasFocus);
		 
		  // hide the Navigation Bar
		  if(hasFocus  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) 
		    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
		    		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
		    		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
		    		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * Begins a round: resets state, lays out the road and hero from the measured root size, seeds
	 * every lane, then starts the timer and the first MOVE tick. It must run after layout, because
	 * it reads view widths and heights.
	 */
	void START() 
	{
		show_section(R.id.game);
		
		// The pause toggle's visibility doubles as the round-running flag: MOVE and TIMER hide it
		// on a crash or time-up, and onResume restarts TIMER only while it is visible.
		findViewById(R.id.btn_play).setVisibility(View.VISIBLE);
		
		((ToggleButton) findViewById(R.id.btn_play)).setChecked(true);
		
		score = 0;
		speed_x = 0;
		speed_y = 0;
		t = 20;
		game_paused = false;
		
		// left, right and break buttons fade out after start
		findViewById(R.id.btn_left).setAlpha(0.5f); 
		findViewById(R.id.btn_right).setAlpha(0.5f);
		findViewById(R.id.btn_break).setAlpha(0.5f);
		
		((TextView) findViewById(R.id.txt_time)).setText(String.valueOf(t));
		hero.setVisibility(View.VISIBLE);			
		// The explosion is moved 1000 dp off screen rather than hidden, so its animation keeps
		// running unseen.
		explode.setX(-DpToPx(1000));
		explode.setY(-DpToPx(1000));
		
		screen_width = findViewById(R.id.all).getWidth();
		screen_height = findViewById(R.id.all).getHeight();						      
        // The road tiles are stacked upward from the bottom edge: road0 ends at the bottom, road1
        // sits on it and road2 above that, the same chain MOVE keeps when it recycles tiles.
        road0.setY(screen_height-road0.getHeight());
        road1.setY(road0.getY()-road1.getHeight());
        road2.setY(road1.getY()-road2.getHeight());
		      
		// The hero starts centred horizontally, 160 dp above the bottom, with no tilt.
		hero.setX((screen_width-hero.getWidth())/2);
		hero.setY(screen_height-DpToPx(160));
		hero.setRotation(0);
		
		// The button hints show at half alpha, then fade out over 1 s after a 3 s delay; they stay
		// pressable because only alpha changes.
		AnimatorSet anim = new AnimatorSet();
		anim.playTogether(ObjectAnimator.ofFloat(findViewById(R.id.btn_left), "alpha", 0),
						 ObjectAnimator.ofFloat(findViewById(R.id.btn_right), "alpha", 0),
						 ObjectAnimator.ofFloat(findViewById(R.id.btn_break), "alpha", 0));
		anim.setStartDelay(3000);
		anim.setDuration(1000);
		anim.start();
		
		// Every lane is reseeded above the top edge, so nothing from an earlier round stays in
		// view.
		for (int i=0; i<3; i++)
		{
			random_car(i);
			random_time(i);
			random_coin(i);
		}
		
		if (!sp.getBoolean("mute", false)) sndpool.play(snd_go, 0.5f, 0.5f, 0, 0, 1f); 
		// TIMER waits a full second, so its first tick removes one whole second; MOVE runs once
		// right away and then reschedules itself.
		h.postDelayed(TIMER, 1000);	
		MOVE.run();		
	}
	
	/**
	 * Respawns car i above the screen with a random image and a speed that no slot holds, its own
	 * old speed included.
	 */
	void random_car(final int i)		 
	{
		// Math.round(Math.random()*5) yields 0 to 5, so drawables car0 to car5 are looked up by
		// name; 0 and 5 come up half as often as the others.
		cars.get(i).setImageResource(getResources().getIdentifier("car"+Math.round(Math.random()*5), "drawable", getPackageName()));
		// The start height is 0.5 to 1.5 screen heights above the top; with a 1000 px screen, y
		// lies in (-1500, -500].
		cars.get(i).setY((float) (-screen_height/2-Math.random()*screen_height));
		cars.get(i).setEnabled(true);
		
		// avoid same speed value
		Float random_speed = null;
		// Draws are 4 plus [0, 5) rounded, so whole values 4 to 9. indexOf compares boxed Floats
		// by value, so the loop redraws until the value matches none of the three stored speeds;
		// with six values and at most three taken, at least three stay free.
		while (random_speed == null || cars_speed.indexOf(random_speed) != -1) 
			random_speed = (float) Math.round(max_speed*0.4+Math.random()*max_speed*0.5);
		cars_speed.set(i, random_speed);		
	}	
	
	void random_time(int i)
	{
		// Time pickups spawn 10 to 15 screen heights above the top, so they come far more rarely
		// than coins.
		times.get(i).setY((float) (-screen_height*10-Math.random()*screen_height*5f));
		times.get(i).setVisibility(View.VISIBLE);
	}
	
	void random_coin(int i)		 
	{
		// Coins spawn 1 to 6 screen heights above the top; making the coin visible again lets it
		// be collected once more after a pickup.
		coins.get(i).setY((float) (-screen_height-Math.random()*screen_height*5f));		
		coins.get(i).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Main game tick, reposted every 10 ms. When paused it only reschedules itself, so pausing
	 * changes no state.
	 */
	final Runnable MOVE = new Runnable()
	{
		@Override public void run() 
		{
			// Each tick moves every object down by speed_y. A car also moves up by its own speed,
			// so a car slower than the hero comes down from above, while a faster one drifts off
			// the top and is respawned once it is more than 1.5 screen heights up. Objects more
			// than 50 dp below the bottom (100 dp for cars) are respawned too.
			if (!game_paused)
			{
				// animate
				for (int i=0; i<3; i++)
				{
					// move car
					cars.get(i).setY(cars.get(i).getY()+speed_y-cars_speed.get(i));
					
					// move time
					times.get(i).setY(times.get(i).getY()+speed_y);
					
					// move coin
					coins.get(i).setY(coins.get(i).getY()+speed_y);
					
					// revive coin
					if (coins.get(i).getY() > screen_height+DpToPx(50)) random_coin(i);
					
					// revive time
					if (times.get(i).getY() > screen_height+DpToPx(50)) random_time(i);					
					
					// revive car
					if (cars.get(i).getY() > screen_height+DpToPx(100) || cars.get(i).getY() < -screen_height*1.5) random_car(i);
					
					// collison detection
					// hero
					if (hero.getVisibility() == View.VISIBLE)
					{
						// cars
						if (cars.get(i).getVisibility() == View.VISIBLE)
						{
							// The hero box is inset 5 dp per side and the car box 1 dp, so only a
							// real overlap counts. Rect.intersect shrinks hero_rect in place, so
							// each test builds a fresh one.
							Rect hero_rect = new Rect((int)(hero.getX()+DpToPx(5)),
															(int)(hero.getY()+DpToPx(5)),
															(int)(hero.getX()+hero.getWidth()-DpToPx(5)),
															(int)(hero.getY()+hero.getHeight()-DpToPx(5)));
							Rect cars_rect = new Rect ((int)(cars.get(i).getX()+DpToPx(1)),
													  (int)(cars.get(i).getY()+DpToPx(1)),
													  (int)(cars.get(i).getX()+cars.get(i).getWidth()-DpToPx(1)),
													  (int)(cars.get(i).getY()+cars.get(i).getHeight()-DpToPx(1)));
							
							if (hero_rect.intersect(cars_rect)) 
							{
								// Hiding the hero ends input and collision checks, and the break
								// below skips the other lanes this tick; the toggle is hidden so
								// that onResume will not restart TIMER.
								hero.setVisibility(View.GONE);
								findViewById(R.id.btn_play).setVisibility(View.GONE);
								// Centres the explosion on the hero: for a 100 px explosion over a
								// 60 px hero at x 200, x becomes 200 - 20 = 180.
								explode.setX(hero.getX()-(explode.getWidth()-hero.getWidth())/2);
								explode.setY(hero.getY()-(explode.getHeight()-hero.getHeight())/2);
								// Stopping first makes start replay the frames from the beginning,
								// since start alone does nothing while the animation is running.
								anim_explode.stop();
								anim_explode.start();
								if (!sp.getBoolean("mute", false)) 
								{
									sndpool.play(snd_explode, 1f, 1f, 0, 0, 1f); 
									sndpool.play(snd_game_over, 1f, 1f, 0, 0, 1f); 
								}								
								final Toast toast = Toast.makeText(Main.this, getString(R.string.game_over), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								LinearLayout toastLayout = (LinearLayout) toast.getView();
								// A text toast has no view on Android 11 and later.
								if (toastLayout != null)
								{
									TextView toastTV = (TextView) toastLayout.getChildAt(0);
									// Size 30 is in sp, the unit setTextSize(float) uses.
									toastTV.setTextSize(30);
								}
								toast.show();			
								// Cancelling TIMER keeps time-up from firing during the 3 s before
								// STOP; this loop keeps ticking, and with the hero gone speed_y
								// decays by 0.97 per tick.
								h.removeCallbacks(TIMER);
								h.postDelayed(STOP, 3000);
								break;
							}
						}
						// times
						if (times.get(i).getVisibility() == View.VISIBLE)
						{
							// The same inset test with 3 dp for pickups; hiding the pickup makes
							// it count once, until it is respawned.
							Rect hero_rect = new Rect((int)(hero.getX()+DpToPx(5)),
															(int)(hero.getY()+DpToPx(5)),
															(int)(hero.getX()+hero.getWidth()-DpToPx(5)),
															(int)(hero.getY()+hero.getHeight()-DpToPx(5)));
							Rect times_rect = new Rect ((int)(times.get(i).getX()+DpToPx(3)),
													  (int)(times.get(i).getY()+DpToPx(3)),
													  (int)(times.get(i).getX()+times.get(i).getWidth()-DpToPx(3)),
													  (int)(times.get(i).getY()+times.get(i).getHeight()-DpToPx(3)));
							
							if (hero_rect.intersect(times_rect)) 
							{								
								times.get(i).setVisibility(View.GONE);
								// Each clock pickup adds 10 seconds; 4 seconds left becomes 14.
								t += 10;
								((TextView) findViewById(R.id.txt_time)).setText(String.valueOf(t));	
								if (!sp.getBoolean("mute", false)) sndpool.play(snd_time, 0.5f, 0.5f, 0, 0, 1f);
							}
						}
						// coins
						if (coins.get(i).getVisibility() == View.VISIBLE)
						{
							Rect hero_rect = new Rect((int)(hero.getX()+DpToPx(5)),
															(int)(hero.getY()+DpToPx(5)),
															(int)(hero.getX()+hero.getWidth()-DpToPx(5)),
															(int)(hero.getY()+hero.getHeight()-DpToPx(5)));
							Rect coins_rect = new Rect ((int)(coins.get(i).getX()+DpToPx(3)),
													  (int)(coins.get(i).getY()+DpToPx(3)),
													  (int)(coins.get(i).getX()+coins.get(i).getWidth()-DpToPx(3)),
													  (int)(coins.get(i).getY()+coins.get(i).getHeight()-DpToPx(3)));
							
							if (hero_rect.intersect(coins_rect)) 
							{								
								coins.get(i).setVisibility(View.GONE);
								// The score changes only here, in steps of 10.
								score += 10;
								if (!sp.getBoolean("mute", false)) sndpool.play(snd_coin, 0.3f, 0.3f, 0, 0, 1f);
							}
						}
					}					
				}	
				
				// In button mode the arrows steer and the brake slows the car. speed_y gains 0.2
				// px per tick up to max_speed dp (10 px at density 1, reached after 50 ticks), and
				// braking or a crash multiplies it by 0.97 per tick.
				if (!sp.getBoolean("control", false))
				{
					// left - right					
					if (findViewById(R.id.btn_left).isPressed()) 
						speed_x = Math.max(speed_x-DpToPx(0.5f), (speed_y/10f)*-DpToPx(max_turn));
					else if (findViewById(R.id.btn_right).isPressed()) 
						speed_x = Math.min(speed_x+DpToPx(0.5f), (speed_y/10f)*DpToPx(max_turn));
					else
					{
						// Steering moves speed_x by 0.5 dp per tick, capped at speed_y/10 times
						// max_turn dp, so a stopped car cannot turn; at density 1 and a top speed
						// of 10 px the cap is 2 px. With no arrow held, the drift shrinks by 30%
						// per tick.
						if (speed_x != 0) speed_x=(float) (speed_x*0.7);
					}
					
					// forward - break
					if (findViewById(R.id.btn_break).isPressed() || hero.getVisibility() == View.GONE) speed_y=(float) (speed_y*0.97);
					else speed_y=(float) Math.min(speed_y+0.2, DpToPx(max_speed));
					
				}
				else
				{
					// In accelerometer mode steering comes from onSensorChanged, so any of the
					// three buttons acts as the brake.
					if (findViewById(R.id.btn_left).isPressed() || findViewById(R.id.btn_right).isPressed() || findViewById(R.id.btn_break).isPressed() || 
							hero.getVisibility() == View.GONE) speed_y=(float) (speed_y*0.97);
					else speed_y=(float) Math.min(speed_y+0.2, DpToPx(max_speed));
				}
				// left - right
				hero.setX(hero.getX()+speed_x);
				// Keeps the hero in a 150 dp band centred on the screen: its left edge runs from
				// centre minus 75 dp to centre plus 75 dp minus its width. Hitting an edge halves
				// the sideways speed rather than zeroing it.
				if (hero.getX()<screen_width/2-DpToPx(75)) 
				{
					hero.setX(screen_width/2-DpToPx(75));
					speed_x=(float) (speed_x*0.5);
				}
				if (hero.getX()>screen_width/2-hero.getWidth()+DpToPx(75)) 
				{
					hero.setX(screen_width/2-hero.getWidth()+DpToPx(75));
					speed_x=(float) (speed_x*0.5);
				}
				// Snaps tiny speeds to 0 so the multiplicative decays above settle instead of
				// shrinking forever.
				if (Math.abs(speed_y) < 0.1) speed_y = 0;
				// The tilt set next is speed_x * max_rotation / max_turn dp: at density 1 a 2 px
				// drift gives 5 degrees, with the sign following the direction.
				if (Math.abs(speed_x) < 0.1) speed_x = 0;
				
				// rotate hero
				hero.setRotation(speed_x*max_rotation/DpToPx(max_turn));
				
				// road
				road0.setY(road0.getY()+speed_y);
				road1.setY(road1.getY()+speed_y);
				road2.setY(road2.getY()+speed_y);
				// A tile that passes the bottom jumps on top of its neighbour in the stack START
				// built (road0 onto road2, road1 onto road0, road2 onto road1), so the three stay
				// contiguous.
				if (road0.getY() > screen_height) road0.setY(road2.getY()-road0.getHeight());	
				if (road1.getY() > screen_height) road1.setY(road0.getY()-road1.getHeight());
				if (road2.getY() > screen_height) road2.setY(road1.getY()-road2.getHeight());
			}
			// Reschedules even when paused; the loop ends when TIMER, STOP, onBackPressed, onPause
			// or onDestroy removes it.
			h.postDelayed(MOVE, 10);
		}
	};
		
	/**
	 * Counts down once a second while not paused; it still reschedules while paused, so the count
	 * resumes where it stopped.
	 */
	final Runnable TIMER = new Runnable()
	{
		@Override public void run() 
		{
			if (!game_paused)
			{
				t--;
				((TextView) findViewById(R.id.txt_time)).setText(String.valueOf(t));
				// At zero both loops are cancelled at once, unlike a crash, so the scene freezes
				// for the 3 s before STOP; the return skips the reschedule below.
				if (t == 0)
				{
					h.removeCallbacks(TIMER);
					h.removeCallbacks(MOVE);
					findViewById(R.id.btn_play).setVisibility(View.GONE);
					final Toast toast = Toast.makeText(Main.this, getString(R.string.time), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					LinearLayout toastLayout = (LinearLayout) toast.getView();
					// A text toast has no view on Android 11 and later.
					if (toastLayout != null)
					{
						TextView toastTV = (TextView) toastLayout.getChildAt(0);
						toastTV.setTextSize(30);
					}
					toast.show();
					if (!sp.getBoolean("mute", false)) sndpool.play(snd_time_up, 1f, 1f, 0, 0, 1f);
					h.postDelayed(STOP, 3000);
					return;
				}
			}
			h.postDelayed(TIMER, 1000);
		}
	};
	
	/**
	 * Ends a round and is posted 3 s after a crash or time-up. It cancels all three runnables, so
	 * no pending tick or second STOP runs after the result is shown.
	 */
	final Runnable STOP = new Runnable()
	{
		@Override public void run() 
		{
			show_section(R.id.result);	
			
			h.removeCallbacks(MOVE);
			h.removeCallbacks(STOP);
			h.removeCallbacks(TIMER);
			
			// save high score
			if (score > sp.getInt("score", 0)) 
			{
				// The stored high score is the maximum across rounds; the text below reads it back
				// after the commit.
				ed.putInt("score", score);
	    		ed.commit();
			}
			((TextView) findViewById(R.id.txt_result)).setText(getString(R.string.score)+" "+score);
			((TextView) findViewById(R.id.txt_high_result)).setText(getString(R.string.high_score)+" "+sp.getInt("score", 0));
					
			// google game service SCORE
			if (getApiClient().isConnected()) Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_id), sp.getInt("score", 0));
			
			// google game service ACHIEVEMENT						
			if (score >= 100 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_100));
			// The leaderboard receives the stored best, not this round's score. Each threshold the
			// score reaches unlocks its achievement while connected, so a score of 2100 unlocks
			// the twelve from 100 to 2000 in one pass.
			if (score >= 200 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_200));
			if (score >= 300 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_300));
			if (score >= 400 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_400));
			if (score >= 500 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_500));
			if (score >= 600 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_600));
			if (score >= 700 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_700));
			if (score >= 800 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_800));
			if (score >= 900 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_900));
			if (score >= 1000 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_1000));
			if (score >= 1500 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_1500));
			if (score >= 2000 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_2000));
			if (score >= 2500 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_2500));
			if (score >= 3000 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_3000));
			if (score >= 3500 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_3500));
			if (score >= 4000 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_4000));
			if (score >= 4500 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_4500));
			if (score >= 5000 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_5000));
			if (score >= 7500 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_7500));
			if (score >= 10000 && getApiClient().isConnected()) Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_score_10000));

			// show_ad
			startAppAd.showAd();
			// load next ad
			startAppAd.loadAd();	
		} 
	};
	
	/**
	 * Dispatches clicks by view id; ids not listed are ignored.
	 */
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			// A checked toggle means running, so unchecking it pauses both loops through
			// game_paused.
			case R.id.btn_play: if (((ToggleButton) v).isChecked()) game_paused = false; else game_paused = true; break;
			case R.id.btn_config: show_section(R.id.config); break;
			case R.id.btn_start: START(); break;
			// After signing out, onSignInFailed is called directly to relabel the button and clear
			// the leaderboard flag.
			case R.id.btn_sign: 
				if (getApiClient().isConnected()) 
				{
					signOut();
					onSignInFailed();
				}
				else beginUserInitiatedSignIn();
				break;
			// Tapping the result section returns to the menu.
			case R.id.result: show_section(R.id.main); break;
			
			case R.id.btn_leaderboard: 
				// The flag tells onSignInSucceeded to open the leaderboard; when already
				// connected, that method is called directly for the same effect.
				show_leaderboard = true;
				if (!getApiClient().isConnected()) beginUserInitiatedSignIn();
				else onSignInSucceeded();
				break;
			case R.id.btn_achievements: 
				if (!getApiClient().isConnected()) beginUserInitiatedSignIn();
				else startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 1);
				break;
		}
	}
	
	/**
	 * Back moves up one level: from the menu it asks to rate or leave, from the game it returns to
	 * the menu and cancels all three runnables, and from the result or settings it returns to the
	 * menu.
	 */
	@Override public void onBackPressed() 
    { 
    	switch (current_section) 
    	{
    		case R.id.main: onBackButtonPressed(); break;
    		// Leaving the game cancels the loops but leaves the round's views as they were; START
    		// resets them.
    		case R.id.game: show_section(R.id.main); h.removeCallbacks(MOVE); h.removeCallbacks(STOP); h.removeCallbacks(TIMER); break;
    		case R.id.result: 
    		case R.id.config: show_section(R.id.main); break;
    	}
    }
	
	/**
	 * Three-way exit dialog: Rate Now opens the app's store listing, More opens the developer's
	 * listing, and only Later finishes the activity.
	 */
	public void onBackButtonPressed() 
	{    	
    	// exit  
    	new AlertDialog.Builder(this)    	
    	.setIcon(R.drawable.ic_launcher)    	
    	.setTitle("Do you like to play?")
    	.setMessage("Would you like to rate it?")
    	.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() 
    	{
            public void onClick(DialogInterface dialog, int which) 
            {
            	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=app.TalroRex.Car.Racing"));
            	startActivity(i);
            	return;
            }
        })  
        .setNegativeButton("Later", new DialogInterface.OnClickListener() 
        {  
            public void onClick(DialogInterface dialog, int which) 
            {   
            	finish();
            	return;
            }	            
        })    	
        .setNeutralButton("More", new DialogInterface.OnClickListener() 
    	{
            public void onClick(DialogInterface dialog, int which) 
            {
            	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=ExampleDeveloper"));
            	startActivity(i);
            	return;
            }
        })
        .show();    			  
	}
			
	/**
	 * Hiding all four sections before showing one leaves exactly one of them visible, whatever was
	 * shown before.
	 */
	void show_section(int section) 
	{
		current_section = section;		
		findViewById(R.id.main).setVisibility(View.GONE);
		findViewById(R.id.game).setVisibility(View.GONE);					
		findViewById(R.id.config).setVisibility(View.GONE);		
		findViewById(R.id.result).setVisibility(View.GONE);		
		findViewById(current_section).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Releases the players, the sensor listener and the banner; the runnables are removed before
	 * the release calls, so no pending tick plays a sound afterwards.
	 */
	@Override protected void onDestroy() 
	{
		super.onDestroy();
		
		h.removeCallbacks(MOVE);
		h.removeCallbacks(STOP);
		h.removeCallbacks(TIMER);		
		mp.release();
		sndpool.release();
	    sensorManager.unregisterListener(this);    		
	    if (adMob_smart != null) adMob_smart.destroy();
	}
	
	@Override protected void onResume() 
	{
		super.onResume();
		
		// TIMER restarts only while a round is live, as the visible toggle shows; it is removed
		// first so it is never posted twice.
		if (current_section == R.id.game && findViewById(R.id.btn_play).getVisibility() == View.VISIBLE) 
		{
			h.removeCallbacks(TIMER);
			h.postDelayed(TIMER, 1000);
		}
		// MOVE runs on through a crash until STOP, and stops only when the time is up.
		if (current_section == R.id.game && t > 0) h.postDelayed(MOVE, 10);
		// play bg music if music has not been mute
		if (!sp.getBoolean("mute", false)) mp.setVolume(0.5f, 0.5f);	
	}
	
	@Override protected void onStart() 
	{
        super.onStart();
        
        // report activity start to analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override protected void onStop() 
    {
        super.onStop();
        
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    /**
     * Silences music by volume rather than pausing the player; onResume restores 0.5 unless muted.
     */
    @Override protected void onPause() 
    {
		super.onPause();
		
		// MOVE and TIMER stop here; onResume starts them again.
		h.removeCallbacks(TIMER);
		h.removeCallbacks(MOVE);
		// stop bg music
		mp.setVolume(0, 0);
	}
    
    /**
     * Converts dp to pixels by densityDpi / 160; at 320 dpi, 5 dp becomes 10 px. Game sizes and
     * speeds pass through it, so movement per tick scales with screen density.
     */
    float DpToPx(float d)
    {
    	return d*((float)getResources().getDisplayMetrics().densityDpi/DisplayMetrics.DENSITY_DEFAULT);
    } 
    
    /**
     * Inverse of DpToPx: at 320 dpi, 10 px gives 5 dp.
     */
    float PxToDp(float d)
    {
    	return d/((float)getResources().getDisplayMetrics().densityDpi/DisplayMetrics.DENSITY_DEFAULT);
    } 
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * Steers from the accelerometer x value with the same step, cap and decay as the buttons in
	 * MOVE, applied per sensor event rather than per tick. The dead zone is sensitivity/5 + 0.3
	 * with integer division: settings 0 to 4 give 0.3, 5 to 9 give 1.3, 10 gives 2.3. A positive x
	 * beyond it steers left.
	 */
	@Override public void onSensorChanged(SensorEvent event) 
	{
	    if (sp.getBoolean("control", false) && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
	    { 		    		
			if (event.values[0] > sp.getInt("sensitivity", 5)/5+0.3) speed_x = Math.max(speed_x-DpToPx(0.5f), (speed_y/10f)*-DpToPx(max_turn));
			else if (event.values[0] < -(sp.getInt("sensitivity", 5)/5+0.3)) speed_x = Math.min(speed_x+DpToPx(0.5f), (speed_y/10f)*DpToPx(max_turn));
			else
			{
				if (speed_x != 0) speed_x=(float) (speed_x*0.7);
			}
    	}
	}

	/**
	 * Relabels the sign button; when the leaderboard was requested, it submits the stored best
	 * score and then opens the leaderboard. The flag is cleared either way, so later sign-ins do
	 * not open it.
	 */
	@Override public void onSignInSucceeded() 
	{
		((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_out));
		if (show_leaderboard) 
		{
			Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_id), sp.getInt("score", 0));
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getString(R.string.leaderboard_id)), 9999);
		}		
		show_leaderboard = false;
	}

	/**
	 * Clears the leaderboard request so a failed sign-in does not open it on a later success.
	 */
	@Override public void onSignInFailed() 
	{
		((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_in));
		show_leaderboard = false;
	}
 
	/**
	 * Adds a smart banner to the admob container only when a network is active at call time;
	 * show_admob_smart is a constant true, so the network check alone decides.
	 */
	@SuppressLint("InlinedApi") void add_admob_smart()		
	{
		// show only network exist
		ConnectivityManager cn=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 		
		NetworkInfo nf=cn.getActiveNetworkInfo(); 
		if(nf != null && show_admob_smart)
		{  	    
			adMob_smart = new AdView(Main.this);		
			adMob_smart.setAdUnitId(getString(R.string.adMob_smart));
			adMob_smart.setAdSize(AdSize.SMART_BANNER);	
	        ((ViewGroup)findViewById(R.id.admob)).addView(adMob_smart);
	        AdRequest.Builder adRequest = new AdRequest.Builder();    				        
			adMob_smart.loadAd(adRequest.build());				
		}		
	}	
}
