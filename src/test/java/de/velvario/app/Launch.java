package de.velvario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.velvario.stubs.StandInServer;

/**
 * The app's start under Robolectric: sends the launcher intent as Android does, follows each activity
 * that is started from there, prints which one is in front and saves a PNG of each screen under
 * target/screens. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		// The servers come first, so the activities' requests get answers.
		StandInServer.start();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
		        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		// The loop ends when an activity starts nothing; screen numbers the PNG files in start
		// order.
		for (int screen = 1; intent != null; screen++) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
			        .asSubclass(Activity.class);
			// Built with the intent that started it, so the activity sees that intent's extras.
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// Two seconds cover the one-second splash before the next started activity is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			System.out.println("In front: " + type.getSimpleName());
			save(activity.getWindow().getDecorView(), new File(dir, screen + "-" + type.getSimpleName() + ".png"));
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static void save(View view, File file) throws Exception {
		// The view must be laid out; a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, and the quality argument is ignored for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: " + file);
	}
}
