/*
 * Launches ServiceTime with the same MAIN/LAUNCHER intent a home screen sends, prints the action
 * bar's title and each tab with the selected one marked, then renders the window into a PNG under
 * target. It runs as a single JUnit test under Robolectric with native graphics, so the drawing
 * produces real pixels.
 */
package com.pelronix.servicetime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches ServiceTime as Android's launcher does, prints its
 * title and tabs and writes the screen to target/servicetime-screen.png. Left out of the test
 * run; started with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// setup() takes the activity through create, start and resume, so the action bar and its
		// tabs exist before they are read.
		ServiceTime activity = Robolectric.buildActivity(ServiceTime.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Running queued main-looper tasks first means work posted during setup has finished
		// before the bar is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		ActionBar bar = activity.getSupportActionBar();
		System.out.println("Title: " + bar.getTitle());
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println("Tab " + i + ": " + bar.getTabAt(i).getText()
					+ (i == bar.getSelectedNavigationIndex() ? " (selected)" : ""));
		}
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a width or height of zero would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/servicetime-screen.png");
		// The relative path resolves against the working directory and needs target to exist;
		// try-with-resources closes the stream even if compress fails.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
