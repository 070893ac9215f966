/*
 * Each pass sets up the activity the current intent names, then polls the main looper up to 30
 * times, 100 ms apart, for the next activity it starts; the chain stops when one starts none.
 */
package com.rensaza.taskplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the host's part only. Runs the launcher activity from the manifest, follows the
 * activities it hands on to, prints the screen that shows (activity and visible texts) and writes a screenshot
 * to target/start-screen.png. Not part of the default test run (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity shown = null;
		while (intent != null) {
			// The class is loaded from the intent's component, so any activity in the chain can be
			// built.
			shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			intent = null;
			// An activity that starts nothing and is not finishing is the one shown; a finishing
			// one, such as a splash, gets about 3 s to hand on.
			for (int i = 0; i < 30 && intent == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (intent == null && !shown.isFinishing()) {
					break;
				}
				if (intent == null) {
					Thread.sleep(100);
				}
			}
		}
		View root = shown.getWindow().getDecorView();
		System.out.println("Screen: " + shown.getClass().getName());
		printTexts(root);
		// createBitmap rejects a zero width or height, so a view that was never laid out still
		// gets a 1 by 1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
		// whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
