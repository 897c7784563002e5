package com.daltano.fire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FireTest
{
	private ActivityController<? extends Activity> controller;
	private Fire fire;

	/** Starts what the manifest's launcher intent names, as the home screen would. */
	private void launch() throws Exception
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.daltano.fire");
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().windowFocusChanged(true);
		fire = (Fire) controller.get();
	}

	private AnimationDrawable fireShown()
	{
		return (AnimationDrawable) fire.findViewById(R.id.ivCandle).getBackground();
	}

	@After
	public void destroy() throws InterruptedException
	{
		if (controller != null) controller.destroy();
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
		assertEquals(10, fireShown().getNumberOfFrames());
		assertTrue(fireShown().isRunning());
		assertEquals(200, fire.bGoPro.getBackground().getAlpha());
		assertNotNull(ReflectionHelpers.getField(fire.findViewById(R.id.adView), "request"));
	}

	@Test
	public void menuOpensPreferencesAndChosenFireShows() throws Exception
	{
		launch();
		fire.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent started = shadowOf(fire).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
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
		Bitmap frame = Fire.BitmapResizer.decodeImage(RuntimeEnvironment.getApplication().getResources(), R.drawable.img00, 16);
		assertEquals(16, frame.getWidth());
		assertEquals(24, frame.getHeight());
		assertNull(Fire.BitmapResizer.decodeImage(RuntimeEnvironment.getApplication().getResources(), R.drawable.flicker, 16));
	}
}
