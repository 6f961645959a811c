/*
 * Drives HomeScreen through AppTest. One test checks that it gets a Cognito identity, forwards the
 * shared video to the e-mail form and saves the typed name. The other runs a video upload directly
 * while listening on the bus for progress and result events. It then repeats the upload against an
 * unreachable S3 endpoint.
 */
package com.fenlenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.fenlenor.activity.HomeScreen;
import com.fenlenor.upload.VideoUploadAsyncTask;
import com.fenlenor.upload.VideoUploadProgressEvent;
import com.fenlenor.upload.VideoUploadResultEvent;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HomeScreenTest extends AppTest {

	@Test
	public void startGetsAnIdentityAndOpensTheEmailFormWithTheVideo() {
		HomeScreen home = startHome(Uri.fromFile(video), "alice");
		// The identity id carries its region as a prefix, matching the AP_NORTHEAST_1 region
		// HomeScreen configures.
		assertTrue(HomeScreen.cognitoProvider.getCachedIdentityId().startsWith("ap-northeast-1:"));

		home.findViewById(R.id.home_button_email).performClick();
		Intent form = shadowOf(home).getNextStartedActivity();
		assertEquals("com.fenlenor.activity.SendEmailActivity", form.getComponent().getClassName());
		assertEquals(Uri.fromFile(video), form.getParcelableExtra(Intent.EXTRA_STREAM));
		// editor.apply updates the in-memory preferences at once, so the name is readable here.
		assertEquals("alice", PreferencesHelper.getString(home, "username"));
	}

	@Test
	public void videoUploadStoresTheFileInS3AndReportsProgress() throws Exception {
		startHome(Uri.fromFile(video), "");
		List<Object> events = new ArrayList<>();
		Object listener = new Object() {
			@Subscribe
			public void onProgress(VideoUploadProgressEvent event) {
				events.add(event);
			}

			@Subscribe
			public void onResult(VideoUploadResultEvent event) {
				// Results are stored as bare strings, so the wait below can tell a finished upload
				// from the progress events before it.
				events.add(event.getResult());
			}
		};
		MyBus.getInstance().register(listener);
		try {
			new VideoUploadAsyncTask().execute(video.getPath(), null);
			waitFor(() -> !events.isEmpty() && events.get(events.size() - 1) instanceof String);

			// The stored name is the identity id, a hyphen and the temp file's name; in the bucket
			// it sits under the defaultuser/ prefix.
			String fileName = HomeScreen.cognitoProvider.getCachedIdentityId() + "-" + video.getName();
			assertEquals(fileName, events.remove(events.size() - 1));
			assertFalse(events.isEmpty());
			assertArrayEquals(videoBytes, HomeScreen.transferManager.getAmazonS3Client()
					.getObject("viduploader-tokyo", "defaultuser/" + fileName).getObjectContent().readAllBytes());

			// S3 can't be reached: the upload ends with no file name.
			events.clear();
			HomeScreen.transferManager.getAmazonS3Client().setEndpoint("http://127.0.0.1:1");
			new VideoUploadAsyncTask().execute(video.getPath(), null);
			// A failed upload posts a null result, which an instanceof String check would never
			// match, hence contains(null).
			waitFor(() -> events.contains(null));
			assertTrue(MyBus.isUploadComplete());
			assertEquals(null, MyBus.getUploadedFileName());
		} finally {
			MyBus.getInstance().unregister(listener);
		}
	}
}
