package com.fenlenor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fenlenor.HttpUtils;
import com.fenlenor.MyBus;
import com.fenlenor.MyLog;
import com.fenlenor.PreferencesHelper;
import com.fenlenor.R;
import com.fenlenor.UploadService;
import com.fenlenor.upload.DataUploadAsyncTask;
import com.fenlenor.upload.DataUploadResultEvent;
import com.fenlenor.upload.VideoUploadAsyncTask;
import com.fenlenor.upload.VideoUploadProgressEvent;
import com.fenlenor.upload.VideoUploadResultEvent;
import com.google.common.eventbus.Subscribe;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Base class for the Activities which handle sending the data
 *
 */
public abstract class BaseSendActivity extends Activity implements OnClickListener {
	private static final int REQUEST_CONTACT = 10;
	private static final int REQUEST_CONTACT_LEGACY = 11;
	private static final int REQUEST_TEMPLATE_SELECT = 12;

	private static final String TAG = "BaseSendActivity";

	protected ProgressDialog progressDialog;

    /**
     * The data which are the subject of this activity (e.g.
     *  the local file for a video)
     */
    protected Uri dataUri;

	/**
	 * Notification that an upload has just completed successfully
     */
	public static final int MESSAGE_UPLOAD_COMPLETE = 3;
	/**
	 * Notification that an upload has just successfully sent a single part
     */
	public static final int MESSAGE_UPLOAD_PORTION_COMPLETE = 2;
	public static final int MESSAGE_UPLOAD_ERROR = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// without a data uri there is nothing to send
		if (getIntent().getExtras() == null) {
			finish();
		} else {
			dataUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			if (dataUri == null) {
				finish();
			} else {
				// upload the video while the form is filled in
				new VideoUploadAsyncTask().execute(dataUri.getPath(), PreferencesHelper.getString(this, "username"));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		MyBus.getInstance().register(this);
		loadTemplateThumbnail();
	}

	private void loadTemplateThumbnail () {
		if (!PreferencesHelper.isValueDefined(this, "username")) {
			findViewById(R.id.sendform_templateRow).setVisibility(View.GONE);
		} else {
			ImageButton templateButton = findViewById(R.id.sendform_button_template);
			BitmapDownloaderTask task = new BitmapDownloaderTask(templateButton);

			String username = PreferencesHelper.getString(this, "username");
			Uri previewUri = Uri.parse(HttpUtils.serverUrl("http://appmobile.upload-service.example/msgviewer/showTemplateThumbnail.do?userName="+Uri.encode(username)));
			Log.d(TAG, "setting previewUri: " + previewUri.toString());
			task.execute(previewUri.toString());

			templateButton.setOnClickListener(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		MyBus.getInstance().unregister(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.sms_contact) {
			// add a contact
			launchContactPicker();
		}
        else if (v.getId()==R.id.contact) {
            // add a contact
            launchContactPicker();
        }
		else if (v.getId() == R.id.sendform_destructCheckBox) {
			CheckBox destructCheckBox = findViewById(R.id.sendform_destructCheckBox);
			boolean isChecked = destructCheckBox.isChecked();
			int visibility;
			if (isChecked) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.INVISIBLE;
			}
			findViewById(R.id.sendform_destructLabelAfter).setVisibility(visibility);
			findViewById(R.id.sendform_destructLabelViews).setVisibility(visibility);
			findViewById(R.id.sendform_destructViewsEditText).setVisibility(visibility);
		}
		else if (v.getId() == R.id.sendform_button_template)
		{
			Intent selectTemplateIntent = new Intent(this, TemplateSelectionActivity.class);
			startActivityForResult( selectTemplateIntent, REQUEST_TEMPLATE_SELECT );
		}
		else if (v.getId() == R.id.sendform_button_send) {
			// send now if the video is uploaded, else once it is
			MyBus.setReadyToSendData(true);
			if (MyBus.isUploadComplete()) {
				sendData();
			} else {
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(getString(R.string.upload_message_uploading));
				progressDialog.show();
			}
		}
		else {
			Log.w(TAG, "clicked unknown button: " + v);
		}
	}

	/**
	 * The view id of the <code>EditText</code> into which the "to"
     *  field is entered.
     */
	abstract protected int toFieldId();

	/**
	 * Link to the contact picker activity, using the appropriate
	 * field for the activity
     */
	protected void launchContactPicker() {
		Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI); // Pick an item from the data
		pickContactIntent.setType(contactDataType()); // Set MIME type

		// Check whether a picker can handle the typed request
		if (getPackageManager().resolveActivity(pickContactIntent, 0) != null) {
			startActivityForResult(pickContactIntent, REQUEST_CONTACT);
		} else {
			// no picker for the MIME type, fall back to picking a plain contact
			Intent lessSpecificContactIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI); // Pick an item from the data
			startActivityForResult(lessSpecificContactIntent, REQUEST_CONTACT_LEGACY);
		}
	}

	/**
	 * @return The Contact field which we wish to retrieve from the chosen contact.
     */
	abstract protected String contactDataField();

	/**
	 * @return The MIME type for the field we wish to retrieve from the chosen contact.
     */
	abstract protected String contactDataType();

	protected String getUserName() {
		String userName = null;
		if (PreferencesHelper.isValueDefined(this, "username"))
			userName = PreferencesHelper.getString(this, "username");

		if (userName==null || userName.isEmpty()) {
			userName = "anonymoususer";
		}
		return userName;
	}

	protected void addBaseParams(Intent service, Bundle bundle) {

		bundle.putParcelable(UploadService.EXTRA_VIDEO_URI, dataUri);

		/**
		 * User Name
		 */
        if (PreferencesHelper.isValueDefined(this, "username")) {
			bundle.putString(UploadService.EXTRA_USERNAME, PreferencesHelper.getString(
				this, "username"));
		}

		/**
		 * Delivery options.
		 */
		String emailSelfDestructTime = ((EditText)findViewById(R.id.sendform_deleteEditText)).getText().toString();
		boolean isReadReceipt = ((CheckBox) findViewById(R.id.sendform_readCheckBox)).isChecked();
		boolean isCopy = ((CheckBox)findViewById(R.id.sendform_copyCheckBox)).isChecked();
		boolean isSelfDestruct = ((CheckBox)findViewById(R.id.sendform_destructCheckBox)).isChecked();
		String emailSelfDestructViews = ((EditText)findViewById(R.id.sendform_destructViewsEditText)).getText().toString();
		if(isReadReceipt){
			bundle.putString(UploadService.EXTRA_NOTIFY, "1");
		}
		else{
			bundle.putString(UploadService.EXTRA_NOTIFY, "0");
		}

		if(isCopy){
			bundle.putString(UploadService.EXTRA_COPY, "1");
		}
		else{
			bundle.putString(UploadService.EXTRA_COPY, "0");
		}

		if(emailSelfDestructTime.length() > 0){
			bundle.putString(UploadService.EXTRA_SELF_DESTRUCT_TIME, emailSelfDestructTime);
		}
		if(isSelfDestruct){
			bundle.putString(UploadService.EXTRA_SELF_DESTRUCT,"1");
			if(emailSelfDestructViews.length() > 0){
				bundle.putString(UploadService.EXTRA_SELF_DESTRUCT_VIEWS, emailSelfDestructViews);
			}
		}
		else{
			bundle.putString(UploadService.EXTRA_SELF_DESTRUCT,"0");
		}
	}

	/**
	 * Call back for when a contact or template has been selected
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Make sure the request was successful
		if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK) {
			// Get the contact "e-mail uri" from the intent.
			Uri contactUri = data.getData();
			// Query the content provider for the contact email address
			String[] projection = {contactDataField()};
			// Perform the query on the contact to get the email address
			// The returned cursor.
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(contactUri, projection, null, null, null);
			// Double-check that there is data in the cursor.
			if (cursor.moveToFirst()) {
				// get the column with the email address
				int column = cursor.getColumnIndex(projection[0]);
				// Retrieve the string value of the information.
				String email = cursor.getString(column);
				if (email != null) {
					EditText toField = findViewById(toFieldId());
					String recipients = toField.getText().toString();
					recipients = recipients.trim();
					if (recipients.length() > 0) {
						StringBuffer newRecipients = new StringBuffer(recipients);
						if (!recipients.substring(recipients.length() - 1).contains(",")) {
							newRecipients.append(",");
						}
						newRecipients.append(email);
						toField.setText(newRecipients.toString());
					} else {
						toField.setText(email);
					}
				} else {
					Log.w(TAG, "got null value for address?");
				}
			} else {
				Log.w(TAG, "Couldn't retrieve contact");
			}
		} else if (requestCode == REQUEST_CONTACT_LEGACY && resultCode == RESULT_OK) {
			// Get the contact uri from the intent.
			Uri contactUri = data.getData();
			// Perform the query on the contact
			@SuppressWarnings("deprecation")
			Cursor cursor = managedQuery(contactUri, null, null, null, null);
			// Double-check that there is data in the cursor.
			if (cursor.moveToFirst()) {
				String id = cursor.getString(cursor.getColumnIndexOrThrow(Contacts._ID));
				String email = null;

				Cursor curEmail = getContentResolver().query(
						Email.CONTENT_URI, null,
						Email.CONTACT_ID + " = ?", new String[] {id}, null);

				while (curEmail.moveToNext()) {
					email = curEmail.getString(curEmail.getColumnIndex(contactDataField()));
				}
				curEmail.close();

				if (email != null) {
					EditText toField = findViewById(toFieldId());
					String recipients = toField.getText().toString();
					recipients = recipients.trim();
					if (recipients.length() > 0) {
						StringBuffer newRecipients = new StringBuffer(recipients);
						if (!recipients.substring(recipients.length() - 1).contains(",")) {
							newRecipients.append(",");
						}
						newRecipients.append(email);
						toField.setText(newRecipients.toString());
					} else {
						toField.setText(email);
					}
				} else {
					Log.w(TAG, "got null value for address?");
				}
			} else {
				Log.w(TAG, "Couldn't retrieve contact");
			}
		} else if (requestCode == REQUEST_TEMPLATE_SELECT && resultCode == RESULT_OK) {
			// update the template thumbnail
			loadTemplateThumbnail();
		} else {
			MyLog.d(TAG, "got result " + resultCode + " for request " + requestCode);
		}
	} // end handling activity result



	/**
	 * Downloads a bitmap in the background and sets it on an ImageButton.
     */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageButton> imageViewReference;

		public BitmapDownloaderTask(ImageButton imageView) {
			imageViewReference = new WeakReference<ImageButton>(imageView);
		}

		/**
		 * Actual download method.
         */
		@Override
		protected Bitmap doInBackground(String... params) {
			return downloadBitmap(params[0]);
		}

		/**
		 * Once the image is downloaded, associates it to the imageView
         */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageButton imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	static Bitmap downloadBitmap(String url) {
		final HttpClient client = new DefaultHttpClient();
		final HttpGet getRequest = new HttpGet(url);

		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) { 
				Log.w("ImageDownloader", "Error " + statusCode + 
						" while retrieving bitmap from " + url); 
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent(); 

					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

					return bitmap;
				} finally {
					if (inputStream != null) {
						inputStream.close();  
					}
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Could provide a more explicit error message for IOException or IllegalStateException
			getRequest.abort();
			Log.w("ImageDownloader", "Error while retrieving bitmap from " + url, e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Alert the user if their upload is finished
	 */
	@Subscribe
	@SuppressWarnings("deprecation")
	public void onAsyncTaskResult(VideoUploadResultEvent event) {
		System.out.println("SendEMail.onAsyncTaskResult The file upload has completed");

		if (progressDialog != null) {
			progressDialog.hide();
		}

		if (MyBus.isReadyToSendData()) {
			sendData();
		}
	}

	/**
	 * Update the progress bar when we receive progress from the upload.
	 */
	@Subscribe
	@SuppressWarnings("deprecation")
	public void onAsyncTaskProgress(VideoUploadProgressEvent event) {
		int progress = (int)event.getProgress().getPercentTransferred();
		
		if (progressDialog != null) {
			String strUploading = getResources().getString(R.string.upload_message_uploading);
			String strFormat = String.format(Locale.getDefault(), "%s %d%%", strUploading, progress);
			progressDialog.setProgress(progress);
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(strFormat);
			progressDialog.setMax(100);
		}
	}

	/**
	 * Here, we actually send the data to the server
	 */
	abstract protected void sendData();

	/**
	 * Sends the form's data: the base params, the given extras, the to, from name and message
	 * fields, and the uploaded video's file name.
	 */
	protected void sendData(Bundle bundle) {
		addBaseParams(null, bundle);
		bundle.putString(DataUploadAsyncTask.EXTRA_EMAIL_TO, textOf(toFieldId()));
		bundle.putString(DataUploadAsyncTask.EXTRA_NAME_FROM, textOf(R.id.sendform_fromNameEditText));
		bundle.putString(DataUploadAsyncTask.EXTRA_MESSAGE, textOf(R.id.sendform_messageEditText));
		bundle.putString(DataUploadAsyncTask.SERVICEKEY_FILE_NAME, MyBus.getUploadedFileName());
		new DataUploadAsyncTask().execute(bundle);
	}

	protected String textOf(int viewId) {
		return ((EditText) findViewById(viewId)).getText().toString();
	}

	/**
	 * Show the server's reply and close the form, or show the error and keep the form open.
	 */
	@Subscribe
	public void onDataUploadResult(DataUploadResultEvent event) {
		Toast.makeText(this, event.getResult(), Toast.LENGTH_LONG).show();
		if (!event.getResult().startsWith("unable to upload data: ")) {
			finish();
		}
	}
}
