package com.fenlenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.fenlenor.PreferencesHelper;
import com.fenlenor.R;

/**
 * The start screen, and the target of a shared video: the user name, and the choice of
 * the e-mail or SMS send form for the video.
 */
public class HomeScreen extends Activity {
	private static final String TAG = "HomeScreen";

	/**
	 * The Cognito identity and credentials which the video upload uses.
	 */
	public static CognitoCachingCredentialsProvider cognitoProvider;
	public static TransferManager transferManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);
		((EditText) findViewById(R.id.home_username)).setText(PreferencesHelper.getString(this, "username"));

		// the system properties point the clients at other endpoints, e.g. stand-ins
		Region region = Region.getRegion(Regions.AP_NORTHEAST_1);
		AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
		identityClient.setRegion(region);
		if (System.getProperty("fenlenor.cognitoEndpoint") != null) {
			identityClient.setEndpoint(System.getProperty("fenlenor.cognitoEndpoint"));
		}
		cognitoProvider = new CognitoCachingCredentialsProvider(this, null, getString(R.string.identity_pool_id), null, null, identityClient, null);
		if ("robolectric".equals(Build.FINGERPRINT)) {
			// no device key store to keep the identity in
			cognitoProvider.setPersistenceEnabled(false);
		}
		AmazonS3Client s3Client = new AmazonS3Client(cognitoProvider, region);
		if (System.getProperty("fenlenor.s3Endpoint") != null) {
			s3Client.setEndpoint(System.getProperty("fenlenor.s3Endpoint"));
		}
		transferManager = new TransferManager(s3Client);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return cognitoProvider.getIdentityId();
				} catch (AmazonClientException e) {
					Log.w(TAG, "unable to get the identity id", e);
					return null;
				}
			}
		}.execute();
	}

	/**
	 * Keeps the user name, and opens the chosen send form with the shared video.
	 */
	public void onClick(View v) {
		String username = ((EditText) findViewById(R.id.home_username)).getText().toString();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (username.isEmpty()) {
			editor.remove("username");
		} else {
			editor.putString("username", username);
		}
		editor.apply();

		Class<?> form = v.getId() == R.id.home_button_sms ? SendSmsActivity.class : SendEmailActivity.class;
		Intent intent = new Intent(this, form);
		intent.putExtra(Intent.EXTRA_STREAM, (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		startActivity(intent);
	}
}
