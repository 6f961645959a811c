/*
 * Checks both ways the app posts the send form to the upload server. UploadService answers through
 * a Messenger passed in its intent, and DataUploadAsyncTask posts a result string on the bus. Each
 * runs once successfully and once failing: the service with a missing recipient, the task with an
 * unreachable server.
 */
package com.fenlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.fenlenor.activity.BaseSendActivity;
import com.fenlenor.upload.DataUploadAsyncTask;
import com.fenlenor.upload.DataUploadResultEvent;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The upload server's two clients against its stand-in.
 */
public class ServerClientsTest extends AppTest {

	private static Bundle form(String toEmail) {
		Bundle bundle = new Bundle();
		bundle.putString(UploadService.EXTRA_EMAIL_TO, toEmail);
		// A non-ASCII subject, so the reply check shows the characters survive the post.
		bundle.putString(UploadService.EXTRA_SUBJECT, "Gr\u00fc\u00dfe");
		return bundle;
	}

	/** Runs UploadService on the form and gives the message that it answers. */
	private static Message runUploadService(Bundle form) {
		List<Message> answers = new ArrayList<>();
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, since the looper recycles the original once
				// handleMessage returns.
				answers.add(Message.obtain(msg));
			}
		});
		// The form goes in under the service's canonical class name, beside the messenger that
		// receives the answer.
		Intent intent = new Intent().putExtra(UploadService.class.getCanonicalName(), form)
				.putExtra(UploadService.EXTRA_MESSENGER, messenger);
		// The answer arrives on the main looper, which waitFor idles until it comes.
		Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
		waitFor(() -> !answers.isEmpty());
		return answers.get(0);
	}

	@Test
	public void uploadServicePostsTheFormAndAnswersWithTheReply() {
		Message answer = runUploadService(form("ann@example.com"));
		assertEquals(BaseSendActivity.MESSAGE_UPLOAD_COMPLETE, answer.what);
		assertTrue((String) answer.obj, ((String) answer.obj).contains("toEmail=ann@example.com, subject=Gr\u00fc\u00dfe"));

		// A null recipient makes the service answer with the error code.
		assertEquals(BaseSendActivity.MESSAGE_UPLOAD_ERROR, runUploadService(form(null)).what);
	}

	@Test
	public void dataUploadPostsTheResultOnTheBus() {
		List<String> results = new ArrayList<>();
		Object listener = new Object() {
			@Subscribe
			public void onResult(DataUploadResultEvent event) {
				results.add(event.getResult());
			}
		};
		MyBus.getInstance().register(listener);
		String server = System.getProperty(HttpUtils.SERVER_PROPERTY);
		try {
			Bundle bundle = form("ann@example.com");
			// The reply echoes this name as fileName.
			bundle.putString(DataUploadAsyncTask.SERVICEKEY_FILE_NAME, "id-clip.mp4");
			new DataUploadAsyncTask().execute(bundle);
			waitFor(() -> results.size() == 1);
			assertTrue(results.get(0), results.get(0).matches(
					"message recorded: refBy=android2, bucket=viduploader-tokyo, userName=defaultuser, "
					+ "fileName=id-clip.mp4, toEmail=ann@example.com, subject=Gr\u00fc\u00dfe, .*"));

			System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:1");
			new DataUploadAsyncTask().execute(bundle);
			waitFor(() -> results.size() == 2);
			// The same bundle sent to an unreachable server yields an error string on the bus.
			assertTrue(results.get(1), results.get(1).startsWith("unable to upload data: "));
		} finally {
			System.setProperty(HttpUtils.SERVER_PROPERTY, server);
			MyBus.getInstance().unregister(listener);
		}
	}
}
