/*
 * Drives StartActivity through the first start under Robolectric, advancing the main looper by
 * hand with idle so that timed steps such as the splash delay are checked both before and after
 * they fire. The first test runs in order: the two disclaimer pages, acceptance, the splash and
 * the switch to MainActivity, then a later start that skips the disclaimer, then a start left with
 * back during the splash. These later starts rely on the acceptance stored earlier in the same
 * test. The cancel test shows that cancelling stores nothing.
 */
package de.velvario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.velvario.app.gui.MainActivity;
import de.velvario.app.gui.StartActivity;

/** The job "first start": disclaimer, its acceptance, the splash and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void firstStartAcceptsDisclaimerThenLaterStartSkipsIt() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		// Runs only tasks already due, so the first page has been loaded before the WebView is
		// read.
		idle(0);
		WebView web = (WebView) start.findViewById(R.id.webView);
		assertEquals(start.getString(R.string.agb_agb_url), shadowOf(web).getLastLoadedUrl());
		Button submit = (Button) start.findViewById(R.id.submit);

		// The first click moves from the terms page to the privacy page and relabels the button;
		// no activity is started yet.
		submit.performClick();
		assertEquals(start.getString(R.string.agb_privacy_url), shadowOf(web).getLastLoadedUrl());
		assertEquals(start.getString(R.string.next), submit.getText().toString());
		assertNull(shadowOf(start).getNextStartedActivity());

		submit.performClick();
		// 500 ms of looper time is not yet enough for MainActivity to start; the further 600 ms
		// below, 1100 ms in all, is.
		idle(500);
		assertNull("the splash waits a second", shadowOf(start).getNextStartedActivity());
		idle(600);
		assertMain(shadowOf(start).getNextStartedActivity());
		assertTrue(start.isFinishing());

		ActivityController<StartActivity> later = Robolectric.buildActivity(StartActivity.class).setup();
		// After acceptance the start screen has no WebView, so the disclaimer is skipped.
		assertNull(later.get().findViewById(R.id.webView));
		idle(500);
		// Pausing and resuming during the splash must not schedule a second start; the second
		// getNextStartedActivity check below catches a duplicate.
		later.pause().resume();
		idle(1100);
		assertMain(shadowOf(later.get()).getNextStartedActivity());
		assertNull("the map opens once", shadowOf(later.get()).getNextStartedActivity());

		ActivityController<StartActivity> left = Robolectric.buildActivity(StartActivity.class).setup();
		// Back, followed by a full teardown, happens before the delay has run out.
		left.get().onBackPressed();
		left.pause().stop().destroy();
		idle(1100);
		assertNull("back during the splash: no map", shadowOf(left.get()).getNextStartedActivity());
	}

	@Test
	public void cancelClosesTheAppWithoutAccepting() {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		idle(0);
		// Cancel finishes the activity without storing acceptance, which the next start shows.
		controller.get().findViewById(R.id.cancel).performClick();
		assertTrue(controller.get().isFinishing());

		StartActivity again = Robolectric.setupActivity(StartActivity.class);
		idle(0);
		assertNotNull("not accepted: the disclaimer shows again", again.findViewById(R.id.webView));
	}

	/**
	 * Fails on a null intent first, then compares the target class by name with MainActivity.
	 */
	private static void assertMain(Intent intent) {
		assertNotNull(intent);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
	}

	/**
	 * Advances the main looper's clock by the given time and runs what falls due in it; 0 runs
	 * only what is due now.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
