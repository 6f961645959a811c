/*
 * Checks the template thumbnail on the e-mail form. A fresh user name shows the first template,
 * whose top-left pixel is FIRST_TEMPLATE, and an empty name hides the template row. Choosing
 * another template on the chooser page changes the thumbnail once the form receives the chooser's
 * result. Each test uses a new nanoTime-based name, so choices from other runs don't carry over.
 */
package com.fenlenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.fenlenor.activity.SendEmailActivity;
import com.fenlenor.activity.TemplateSelectionActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class TemplateTest extends AppTest {
	private static final int FIRST_TEMPLATE = Color.rgb(200, 40, 40);

	private SendEmailActivity openForm(String username) {
		return openFrom(startHome(Uri.fromFile(video), username), R.id.home_button_email, SendEmailActivity.class);
	}

	/** Waits for the template button to show a thumbnail other than the given colour, and gives its colour. */
	private static int thumbnailColourOtherThan(Activity form, int colour) {
		ImageButton button = form.findViewById(R.id.sendform_button_template);
		// The thumbnail may arrive later, so this polls until a drawable exists and its top-left
		// pixel differs from the given colour. Passing 0 accepts any first thumbnail; passing
		// FIRST_TEMPLATE waits for a change.
		waitFor(() -> button.getDrawable() != null
				&& ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(0, 0) != colour);
		return ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void thumbnailShowsTheUsersTemplateAndTheRowIsGoneWithoutAUser() {
		assertEquals(FIRST_TEMPLATE, thumbnailColourOtherThan(openForm("u" + System.nanoTime()), 0));
		assertEquals(View.GONE, openForm("").findViewById(R.id.sendform_templateRow).getVisibility());
	}

	@Test
	public void templateChosenOnTheChooserPageChangesTheThumbnail() throws Exception {
		String username = "u" + System.nanoTime();
		SendEmailActivity form = openForm(username);
		assertEquals(FIRST_TEMPLATE, thumbnailColourOtherThan(form, 0));

		TemplateSelectionActivity chooser = openFrom(form, R.id.sendform_button_template, TemplateSelectionActivity.class);
		String page = shadowOf((WebView) chooser.findViewById(R.id.template_webview)).getLastLoadedUrl();
		// The name is only a letter and digits, so Uri.encode leaves it unchanged at the URL's
		// end.
		assertTrue(page, page.endsWith("/msgviewer/chooseTemplate.do?userName=" + username));
		// the user follows the page's link to the second template
		Matcher link = Pattern.compile("href=\"([^\"]*template=1)\"").matcher(read(new URL(page)));
		assertTrue(link.find());
		// The href is resolved against the page URL after &amp; is unescaped. Fetching it outside
		// the WebView is what changes the user's template, as the later thumbnail wait shows.
		read(new URL(new URL(page), link.group(1).replace("&amp;", "&")));

		chooser.findViewById(R.id.template_button_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertTrue(chooser.isFinishing());
		// The chooser's RESULT_OK is handed to the form here, after which the thumbnail switches
		// away from FIRST_TEMPLATE.
		shadowOf(form).receiveResult(new Intent(form, TemplateSelectionActivity.class), Activity.RESULT_OK, null);
		thumbnailColourOtherThan(form, FIRST_TEMPLATE);
	}

	private static String read(URL url) throws Exception {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
