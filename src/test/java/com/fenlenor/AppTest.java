package com.fenlenor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.fenlenor.activity.HomeScreen;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app in Robolectric against the stand-ins that stubs/start runs: HomeScreen with a
 * shared video, the screens it opens, and waits for their background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private final List<ActivityController<?>> opened = new ArrayList<>();
	protected File video;
	protected byte[] videoBytes = new byte[256 * 1024];

	@Before
	public void makeVideo() throws Exception {
		new Random().nextBytes(videoBytes);
		video = File.createTempFile("clip", ".mp4");
		video.deleteOnExit();
		Files.write(video.toPath(), videoBytes);
	}

	/** Stops what the test opened, so that it leaves the bus. */
	@After
	public void stopActivities() {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop();
		}
	}

	/** HomeScreen shared the video (with no stream when null), once it has its identity id, with the user name typed. */
	protected HomeScreen startHome(Uri stream, String username) {
		Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4");
		if (stream != null) {
			share.putExtra(Intent.EXTRA_STREAM, stream);
		}
		HomeScreen home = open(HomeScreen.class, share);
		waitFor(() -> HomeScreen.cognitoProvider.getCachedIdentityId() != null);
		((EditText) home.findViewById(R.id.home_username)).setText(username);
		return home;
	}

	/** Clicks the button and opens the activity that it started. */
	protected <T extends Activity> T openFrom(Activity from, int buttonId, Class<T> type) {
		from.findViewById(buttonId).performClick();
		return open(type, shadowOf(from).getNextStartedActivity());
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		opened.add(controller);
		return controller.setup().get();
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
