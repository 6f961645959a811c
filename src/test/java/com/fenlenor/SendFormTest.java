/*
 * Exercises the e-mail and SMS send forms opened from HomeScreen. The cases are: closing at once
 * without a video, toggling the self-destruct view count, appending picked contacts, posting after
 * a held-back upload, and keeping the form open with an error toast when the server is
 * unreachable. The nested provider answers contact queries, and pickContact supplies the picker's
 * reply.
 */
package com.fenlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenlenor.activity.HomeScreen;
import com.fenlenor.activity.SendEmailActivity;
import com.fenlenor.activity.SendSmsActivity;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SendFormTest extends AppTest {

	/** The device's contacts: contact 7, with an e-mail address and a phone number. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query returns one row for contact 7. Its value column is named Phone.NUMBER,
			// which shares the data1 column name with Email.ADDRESS, so both forms find it. The
			// value is an address when the path mentions emails and a phone number otherwise.
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, Phone.NUMBER});
			cursor.addRow(new Object[] {"7", uri.getPath().contains("emails") ? "bo@example.com" : "+15550100"});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the form's contact button and answers the picker with the given contact data. */
	private static void pickContact(Activity form, int buttonId, Uri picked) {
		form.findViewById(buttonId).performClick();
		// The form receives the intent it just started, with RESULT_OK and the picked URI as data,
		// as if the picker had returned.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
	}

	@Test
	public void formWithoutAVideoClosesAtOnce() {
		HomeScreen home = startHome(null, "");
		// Without EXTRA_STREAM the form is already finishing when setup returns.
		assertTrue(openFrom(home, R.id.home_button_sms, SendSmsActivity.class).isFinishing());
	}

	@Test
	public void selfDestructShowsAndHidesItsViewCount() {
		SendEmailActivity form = openFrom(startHome(Uri.fromFile(video), ""), R.id.home_button_email, SendEmailActivity.class);
		View views = form.findViewById(R.id.sendform_destructViewsEditText);
		form.findViewById(R.id.sendform_destructCheckBox).performClick();
		assertEquals(View.VISIBLE, views.getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.sendform_destructLabelAfter).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.sendform_destructLabelViews).getVisibility());
		form.findViewById(R.id.sendform_destructCheckBox).performClick();
		// isShown is false whether the view or a parent is hidden, so the check doesn't pin GONE
		// versus INVISIBLE.
		assertFalse(views.isShown());
		assertFalse(form.findViewById(R.id.sendform_destructLabelAfter).isShown());
		assertFalse(form.findViewById(R.id.sendform_destructLabelViews).isShown());
	}

	@Test
	public void pickedContactsAreAppendedToTo() {
		// Registered before any form opens, so the forms' contact lookups reach the provider
		// above.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		HomeScreen home = startHome(Uri.fromFile(video), "");

		// no picker for e-mail addresses: a plain contact is picked
		SendEmailActivity email = openFrom(home, R.id.home_button_email, SendEmailActivity.class);
		type(email, R.id.sendform_toEditText, "al@example.com");
		pickContact(email, R.id.contact, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
		assertEquals("al@example.com,bo@example.com", text(email, R.id.sendform_toEditText));

		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "contacts";
		picker.activityInfo.name = "contacts.Picker";
		// An activity answering ACTION_PICK for phone items makes the typed picker resolvable for
		// the SMS form.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_PICK).setType(Phone.CONTENT_ITEM_TYPE), picker);
		SendSmsActivity sms = openFrom(home, R.id.home_button_sms, SendSmsActivity.class);
		type(sms, R.id.sms_to, "+15550199,");
		pickContact(sms, R.id.sms_contact, Uri.withAppendedPath(Phone.CONTENT_URI, "7"));
		// The typed text already ends in a comma and the result has no doubled comma, so no second
		// separator is added.
		assertEquals("+15550199,+15550100", text(sms, R.id.sms_to));
	}

	@Test
	public void sendPostsTheFormOnceTheVideoIsUploaded() {
		HomeScreen home = startHome(Uri.fromFile(video), "alice");
		// the video's upload waits behind this until Send is pressed
		CountDownLatch uploads = new CountDownLatch(1);
		// The serial executor runs one task at a time, so this blocker keeps every later AsyncTask
		// queued until the latch opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				uploads.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		SendEmailActivity form = openFrom(home, R.id.home_button_email, SendEmailActivity.class);
		type(form, R.id.sendform_toEditText, "al@example.com,bo@example.com");
		type(form, R.id.sendform_subjectEditText, "Hi");
		type(form, R.id.sendform_messageEditText, "Look");
		((CheckBox) form.findViewById(R.id.sendform_readCheckBox)).setChecked(true);
		form.findViewById(R.id.sendform_destructCheckBox).performClick();
		type(form, R.id.sendform_destructViewsEditText, "3");

		form.findViewById(R.id.sendform_button_send).performClick();
		// With the upload still blocked, Send shows a progress dialog instead of posting.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		uploads.countDown();
		waitFor(form::isFinishing);
		String reply = ShadowToast.getTextOfLatestToast();
		String fileName = HomeScreen.cognitoProvider.getCachedIdentityId() + "-" + video.getName();
		// The reply echoes each field: notify=1 from the read box, selfDestruct=1 and
		// selfDestructViews=3 from the destruct controls, empty fromEmail and fromName.
		assertEquals("message recorded: refBy=android2, bucket=viduploader-tokyo, userName=alice, "
				+ "fileName=" + fileName + ", fromEmail=, fromName=, toEmail=al@example.com,bo@example.com, subject=Hi, message=Look, "
				+ "notify=1, orientation=1, copy=0, selfDestruct=1, selfDestructViews=3", reply);
	}

	@Test
	public void sendWithTheServerDownShowsTheErrorAndKeepsTheForm() {
		SendSmsActivity form = openFrom(startHome(Uri.fromFile(video), ""), R.id.home_button_sms, SendSmsActivity.class);
		type(form, R.id.sms_to, "+15550100");
		String server = System.getProperty(HttpUtils.SERVER_PROPERTY);
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:1");
		try {
			form.findViewById(R.id.sendform_button_send).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			// Restored even on failure, so later tests don't post to the dead address.
			System.setProperty(HttpUtils.SERVER_PROPERTY, server);
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("unable to upload data: "));
		assertFalse(form.isFinishing());
	}
}
