/*
 * Drives the Fire activity under Robolectric, starting it from the manifest's launcher intent, and
 * checks its window, fire animation, ad request, menu, store link, bitmap scaling, blow detection
 * and lifecycle. A fake microphone source shares the reads and blows counters with the tests, so a
 * test can wait until the listener thread is polling and then fake one loud read. Microphone and
 * preference setup must come before launch() so the new activity sees them. After each test,
 * destroy() tears down the activity and joins Fire's two worker threads so none leaks into the
 * next test.
 */
package com.daltano.fire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioRecord;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FireTest
{
	private ActivityController<? extends Activity> controller;
	private Fire fire;
	/**
	 * reads counts fake mic reads; blows is decremented on every read, so it drifts negative and
	 * only a value above zero gives a loud read.
	 */
	private final AtomicInteger reads = new AtomicInteger(), blows = new AtomicInteger();

	/** The microphone: at the trigger level, but for one read above it after each blow(). */
	private void microphone()
	{
		reads.set(0);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking)
			{
				// One blow() sets blows to 1, so exactly one read returns 25000 and later reads
				// fall back to 20000, since each read decrements the counter.
				Arrays.fill(buffer, offset, offset + size, (short) (blows.getAndDecrement() > 0 ? 25000 : 20000));
				reads.incrementAndGet();
				// Reports the whole request as filled, so the reader never sees a short read.
				return size;
			}
		});
	}

	/** Blows once the mic thread is listening. */
	private void blow() throws InterruptedException
	{
		// Waiting for a first read means the listener is already polling when the loud read
		// arrives.
		waitFor(() -> reads.get() > 0);
		blows.set(1);
	}

	/** Starts what the manifest's launcher intent names, as the home screen would. */
	private void launch() throws Exception
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.daltano.fire");
		// setup() runs create, start, post-create, resume and visible, but window focus is given
		// by hand; the tests show Fire runs its animation and recorder while focused.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().windowFocusChanged(true);
		fire = (Fire) controller.get();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 10 ms for up to 500 tries, about five seconds, then asserts once more so a
		// timeout fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	private int candleVisibility()
	{
		// Drains pending main-looper tasks first, so any posted visibility change is applied
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return fire.findViewById(R.id.ivCandle).getVisibility();
	}

	private AnimationDrawable fireShown()
	{
		// The fire animation is the candle view's background, so its frame count tells which fire
		// is shown.
		return (AnimationDrawable) fire.findViewById(R.id.ivCandle).getBackground();
	}

	private static Thread thread(String name)
	{
		// Returns the first live thread with that name, or null when none runs.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
	}

	@After
	public void destroy() throws InterruptedException
	{
		if (controller != null) controller.destroy();
		// Joins both worker threads by name, up to 5 s each, so they finish before the next test
		// swaps the shadow recorder's source.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Mic Listener Lite") || t.getName().equals("Image Vis-Inv")) t.join(5000);
	}

	@Test
	public void launcherStartsFullScreenFireWithAd() throws Exception
	{
		launch();
		Window window = fire.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// With no preference set, the default fire has 10 frames.
		assertEquals(10, fireShown().getNumberOfFrames());
		assertTrue(fireShown().isRunning());
		assertEquals(200, fire.bGoPro.getBackground().getAlpha());
		// The stub AdView keeps the last request it is given, so a non-null field shows that
		// loadAd was called.
		assertNotNull(ReflectionHelpers.getField(fire.findViewById(R.id.adView), "request"));
	}

	@Test
	public void menuOpensPreferencesAndChosenFireShows() throws Exception
	{
		launch();
		fire.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent started = shadowOf(fire).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
		// Taking away resume and focus mimics switching to the Preferences activity.
		controller.pause().windowFocusChanged(false);
		Preferences preferences = Robolectric.buildActivity(Preferences.class, started).setup().get();
		assertNotNull(preferences.findPreference("cbBlow"));
		((ListPreference) preferences.findPreference("lpFires")).setValue("5");
		controller.resume().windowFocusChanged(true);
		assertFalse(fire.isFinishing());
		assertEquals(22, fireShown().getNumberOfFrames());
		assertTrue(fireShown().isRunning());
	}

	@Test
	public void goProOpensTheStorePage() throws Exception
	{
		launch();
		fire.bGoPro.performClick();
		Intent started = shadowOf(fire).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.daltano.fire.pro", started.getDataString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmapResizerHalvesWhileBothSidesStayLargeEnough()
	{
		// Given 16, the decoder keeps halving while both sides stay at least that large, so this
		// frame ends at 16 by 24.
		Bitmap frame = Fire.BitmapResizer.decodeImage(RuntimeEnvironment.getApplication().getResources(), R.drawable.img00, 16);
		assertEquals(16, frame.getWidth());
		assertEquals(24, frame.getHeight());
		// decodeImage can return null, as it does for flicker, so its callers must handle that.
		assertNull(Fire.BitmapResizer.decodeImage(RuntimeEnvironment.getApplication().getResources(), R.drawable.flicker, 16));
	}

	@Test
	public void blowHidesTheFireAndTouchRelightsIt() throws Exception
	{
		microphone();
		launch();
		blow();
		waitFor(() -> candleVisibility() == View.INVISIBLE);
		// A single ACTION_DOWN at x 160, y 240, with down and event time 0.
		fire.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 240, 0));
		waitFor(() -> candleVisibility() == View.VISIBLE);
	}

	@Test
	public void blowIsIgnoredWithBlowingOffAndQuietInputIsNoBlow() throws Exception
	{
		// commit() writes synchronously, so the value is stored before launch.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cbBlow", false).commit();
		microphone();
		launch();
		blow();
		// With blowing off, the loud read still queues a power-off message, yet the candle must
		// stay visible.
		waitFor(() -> fire.moHandlerOfThis.hasMessages(Fire.MESSAGE_POWER_OFF));
		assertEquals(View.VISIBLE, candleVisibility());
		// Destroying first stops the old mic thread before the second launch.
		controller.destroy();

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cbBlow", true).commit();
		microphone();
		launch();
		// Over 100 reads at the trigger level alone must not count as a blow.
		waitFor(() -> reads.get() > 100);
		assertFalse(fire.moHandlerOfThis.hasMessages(Fire.MESSAGE_POWER_OFF));
		assertEquals(View.VISIBLE, candleVisibility());
	}

	@Test
	public void focusLossStopsFireAndRecorderAndFocusBackKeepsOneMicThread() throws Exception
	{
		// reading signals that the mic thread is inside read(); release holds it there, so focus
		// loss arrives during a blocking read.
		CountDownLatch reading = new CountDownLatch(1), release = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking)
			{
				reading.countDown();
				// An interrupted wait still returns a full read.
				try { release.await(); } catch (InterruptedException e) {}
				return size;
			}
		});
		launch();
		assertTrue(reading.await(5, TimeUnit.SECONDS));
		AnimationDrawable shown = fireShown();
		controller.windowFocusChanged(false);
		// Released only after focus loss, so the read returns to a recorder that should be
		// stopping.
		release.countDown();
		// Gives the mic thread time to react before the checks.
		Thread.sleep(300);
		assertFalse(shown.isRunning());
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, fire.audioRecord.getRecordingState());
		// Kept to check that regaining focus reuses this thread rather than starting a second one.
		Object mic = ReflectionHelpers.getField(fire, "myThread");
		controller.windowFocusChanged(true);
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, fire.audioRecord.getRecordingState());
		assertTrue(fireShown().isRunning());
		assertSame(mic, ReflectionHelpers.getField(fire, "myThread"));
	}

	@Test
	public void pauseFinishesFireUnlessTheMenuIsOpenUntilAPreferenceChangesOrFireIsBack() throws Exception
	{
		launch();
		// Pressing menu lets the next pause pass without finishing Fire.
		fire.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		controller.pause().windowFocusChanged(false);
		assertFalse(fire.isFinishing());
		// Once focus is back, a later pause must finish Fire.
		controller.resume().windowFocusChanged(true).pause();
		assertTrue(fire.isFinishing());
		controller.destroy();

		launch();
		// A plain pause, with no menu press, finishes Fire.
		controller.pause();
		assertTrue(fire.isFinishing());
		controller.destroy();

		launch();
		fire.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		controller.pause();
		assertFalse(fire.isFinishing());
		// A preference change alone, without focus coming back, also makes the next pause finish
		// Fire.
		PreferenceManager.getDefaultSharedPreferences(fire).edit().putString("lpFires", "3").commit();
		controller.resume().pause();
		assertTrue(fire.isFinishing());
	}

	@Test
	public void destroyEndsBothThreadsAndDropsTheRecorder() throws Exception
	{
		launch();
		// myThread is Fire's mic thread; the image watcher is found by its thread name.
		Thread mic = ReflectionHelpers.getField(fire, "myThread"), watcher = thread("Image Vis-Inv");
		controller.destroy();
		// Nulled so the @After method does not destroy the activity a second time.
		controller = null;
		mic.join(5000);
		watcher.join(5000);
		assertFalse(mic.isAlive());
		assertFalse(watcher.isAlive());
		// After destroy, Fire must have dropped its recorder reference.
		assertNull(fire.audioRecord);
	}
}
