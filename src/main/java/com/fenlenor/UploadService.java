/*
 * Runs as a background service that takes a bundle of send-form fields from each start intent,
 * turns it into named multipart text parts, and posts them to a fixed upload endpoint.
 * onHandleIntent reads the bundle and a Messenger from the intent, builds the field list through
 * getParams, sends the request, and sends it again while the status is not 200. The final outcome
 * goes back to the sender as a Message whose what code comes from BaseSendActivity, carrying the
 * response body on success. Callers must put the form bundle under this class's canonical name and
 * the Messenger under EXTRA_MESSENGER in the intent extras.
 */
package com.fenlenor;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.fenlenor.activity.BaseSendActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Intent Service which uploads the send-form data to the server
 * and reports the result back through a Messenger.
 */
public class UploadService extends IntentService {
	
	// Messenger key
	public static final String EXTRA_MESSENGER = "messenger";
	/**
	 * These keys are looked up in the nested form bundle, whereas EXTRA_MESSENGER is read from the
	 * intent's own extras.
	 */
	public static final String EXTRA_USERNAME = "username";
	public static final String EXTRA_NOTIFY = "notify";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
	public static final String EXTRA_COPY = "copy";
	public static final String EXTRA_SELF_DESTRUCT_TIME = "selfDestructTime";
	public static final String EXTRA_SELF_DESTRUCT = "selfDestruct";
	public static final String EXTRA_SELF_DESTRUCT_VIEWS = "selfDestructViews";
	public static final String EXTRA_BUCKET_NAME = "bucket";
	public static final String EXTRA_VIDEO_URI = "uri";
	public static final String EXTRA_NAME_FROM = "fromname";
	public static final String EXTRA_EMAIL_FROM = "fromemail";
	public static final String EXTRA_EMAIL_TO = "toemail";
	public static final String EXTRA_IS_SMS = "isSms";
	
	/**
	 * Part names sent to the server; some differ from the matching bundle key only in case, such
	 * as userName against username.
	 */
	private static final String SERVICEKEY_LATITUDE = "latitude";
	private static final String SERVICEKEY_LONGITUDE = "longitude";
	private static final String SERVICEKEY_FILE_SIZE = "fileSize";
	private static final String SERVICEKEY_ORIENTATION = "orientation";
	private static final String SERVICEKEY_MESSAGE = "message";

    private static final String SERVICEKEY_CHUNK_TOTAL = "chunkTotal";
    private static final String SERVICEKEY_CHUNK_ID = "chunkId";

	private static final String SERVICEKEY_NOTIFY = "notify";
	private static final String SERVICEKEY_COPY = "copy";
	private static final String SERVICEKEY_SELF_DESTRUCT_TIME = "selfDestructTime";
	private static final String SERVICEKEY_SELF_DESTRUCT = "selfDestruct";
	private static final String SERVICEKEY_SELF_DESTRUCT_VIEWS = "selfDestructViews";
	private static final String SERVICEKEY_USERNAME = "userName";
	/**
	 * Public, unlike its neighbours, so code outside this class can refer to this part name.
	 */
	public static final String SERVICEKEY_FILE_NAME = "fileName";
	private static final String SERVICEKEY_FROM_EMAIL = "fromEmail";
	private static final String SERVICEKEY_FROM_NAME = "fromName";
	private static final String SERVICEKEY_TO_EMAIL = "toEmail";
	private static final String SERVICEKEY_TO_SMS = "toSms";
	private static final String SERVICEKEY_SUBJECT = "subject";
	
	/**
	 * Also serves as the intent extra key under which the form bundle is stored.
	 */
	private static String TAG = UploadService.class.getCanonicalName();

	/**
	 * Constructor, required for instantiation of the IntentService.
	 */
	public UploadService() {
		// The name is given to the worker thread on which IntentService runs onHandleIntent, one
		// intent at a time.
		super("UploadService");
		MyLog.d(TAG, "Instantiating Upload Service");
	}
	
	/**
	 * @deprecated 
	 * @see android.app.IntentService#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
	}


	/**
	 * Called by the system every time a client starts the service.
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.d(TAG, "OnStartCommand");
		super.onStartCommand(intent, flags, startId);
		// START_STICKY lets the system restart the service after it is killed, possibly with a
		// null intent, which is why onHandleIntent checks for null; the super call still queues
		// the intent for the worker thread.
		return START_STICKY;
	}


	/**
	 * Handles uploading the form data.
	 * 
	 * @param intent
	 *            Carries the parameter bundle and the messenger used to
	 *            report the result.
	 * 
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		MyLog.d(TAG, "Starting Upload Handler");
		/**
		 * Check to ensure that the intent exists. If it does, begin processing
		 * the upload. Otherwise, do nothing.
		 */
		// Handle normal data upload
		if (intent != null) {
			Message msg;
			// A missing bundle gives null here, which makes getParams throw; the catch block below
			// then reports an upload error.
			Bundle b = intent.getBundleExtra(TAG);
			Messenger messenger = null;

			try {
				/**
				 * Isolate the messenger, so we can post messages back to the
				 * activity regarding the progress of the upload.
				 */
				Bundle extras = intent.getExtras();
				// If the intent has no extras this throws, and the catch block only logs because
				// it finds the extras null too.
				messenger = (Messenger) extras.get(EXTRA_MESSENGER);

				HttpClient httpClient = new DefaultHttpClient();

                // hard-coded upload endpoint
				HttpPost postRequest = new HttpPost(
						HttpUtils.serverUrl("http://www.upload-service.example/app/dataUpload"));
                // The list stays mutable so the file name pair can be appended after getParams
                // returns.
                List<NameValuePair> nameValuePairs = getParams(b);
                // add file name
                nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_FILE_NAME, ""));

				// create multipart entity object for the params
				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				// Each pair becomes one UTF-8 text part, in list order, so the order in which
				// getParams adds fields is the order of parts in the body.
				for(int index=0; index < nameValuePairs.size(); index++) {
	 		        NameValuePair nv = nameValuePairs.get(index);
	 		       MyLog.d(TAG, "Index "+Integer.toString(index) + " Name " + nv.getName() + " Value " + nv.getValue());
	 	            multipartEntity.addPart(nv.getName(), new StringBody(nv.getValue(), Charset.forName("UTF-8")));
	 	        }
				
				postRequest.setEntity(multipartEntity);
				// A blocking call, which runs here because onHandleIntent is off the main thread.
				HttpResponse response = httpClient.execute(postRequest);
				// Pull out response stuff
				String stResponse = HttpUtils.stringForHeaders(response.getAllHeaders());
				MyLog.d(TAG, "response headers: " + stResponse);
				
				MyLog.d(TAG, "Status Code " + Integer.toString(response.getStatusLine().getStatusCode()));
				HttpEntity hrResEntity = response.getEntity();
				// Lines are appended without separators, so a body of "ok" and "123" on two lines
				// yields "ok123".
				StringBuilder stbBody = new StringBuilder();
				if (hrResEntity != null) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(hrResEntity.getContent()));
					String nextLine = "";
					MyLog.d(TAG, "response entity***");
					while ((nextLine = br.readLine()) != null) {						
						MyLog.d(TAG, "    " + nextLine);
						stbBody.append(nextLine);
					}
				}
				
				// retry up to 3 times
				int intTries = 1;	
				// intTries counts requests already made: starting at 1, a server that keeps
				// failing is asked again at 2, 3 and 4, giving four requests in total before the
				// loop stops. The same request object and multipart entity are sent each time.
				while(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK && intTries < 4){
					intTries++;
					/**
					 *  Get a response of some kind to the POST request
					 */					
					response = httpClient.execute(postRequest);

					// Pull out response stuff
					stResponse = HttpUtils.stringForHeaders(response.getAllHeaders());
					MyLog.d(TAG, "response headers: " + stResponse);
					
					MyLog.d(TAG, "Status Code " + Integer.toString(response.getStatusLine().getStatusCode()));
					hrResEntity = response.getEntity();
					// Reset so only the last response's body can reach the success message.
					stbBody = new StringBuilder();
					if (hrResEntity != null) {
						BufferedReader br = new BufferedReader(
								new InputStreamReader(hrResEntity.getContent()));
						String nextLine = "";
						MyLog.d(TAG, "response entity***");
						while ((nextLine = br.readLine()) != null) {
							MyLog.d(TAG, "    " + nextLine);
							stbBody.append(nextLine);
						}
					}
				}
				// Shut down once, after all attempts; the status line of the kept response is
				// still read below.
				httpClient.getConnectionManager().shutdown();

				// Checks only the final response, so an earlier failure followed by a 200 counts
				// as success.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					/**
					 * new Message, what = Upload error (4)
					 */
					msg = Message.obtain();
					msg.what = BaseSendActivity.MESSAGE_UPLOAD_ERROR;
					/**
					 * Send message to activity; Notify of upload failure.
					 */
					try {
						messenger.send(msg);
					} catch (RemoteException e) {
						Log.w(TAG, "Exception sending message", e);
					}
				} else {
					/**
					 * new Message, what = Upload Complete (3)
					 */
					msg = Message.obtain();

					// The body gathered from the successful response reaches the sender as a
					// String.
					msg.obj = stbBody.toString();
					msg.what = BaseSendActivity.MESSAGE_UPLOAD_COMPLETE;

					/**
					 * Send message to Activity; Notify of upload completing.
					 */
					try {
						messenger.send(msg);
					} catch (RemoteException e) {
						Log.w(TAG, "Exception sending message", e);
					}
				}
			} catch (Exception e) {
				// Any failure lands here, including network errors and a null bundle or messenger
				// extra.
				Log.e(TAG, "Exception in upload", e);
				/**
				 * Isolate the messenger, so we can post messages back to the
				 * activity regarding the failure of the upload.
				 */
				Bundle extras = intent.getExtras();
				if (extras != null) {
					MyLog.d(TAG, "Sending Message to VideoMail");
					// Read again because the messenger variable may not have been assigned before
					// the exception.
					messenger = (Messenger) extras.get(EXTRA_MESSENGER);

					msg = Message.obtain();
					msg.what = BaseSendActivity.MESSAGE_UPLOAD_ERROR;
					/**
					 * Send message to activity; Notify of upload failure.
					 */
					try {
						messenger.send(msg);
					} catch (RemoteException e1) {
						Log.w(TAG, "Exception sending message", e1);
					}
				} else {
					MyLog.d(TAG, "Intent Extras is null");
				}
			}
		}
	}
	
	/**
	 * Maps bundle entries to server part names, leaving out optional fields that are absent and
	 * filling username, notify, copy and selfDestruct with defaults, so those parts, plus a fixed
	 * orientation of 1, are present in every request. The capacity of 13 is only a starting size;
	 * with every optional field set the list holds 15 pairs, and onHandleIntent adds one more.
	 */
	private List<NameValuePair> getParams(Bundle b) {
    	
        // Logged only when a recipient is present.
        if(b.getString(EXTRA_EMAIL_TO) != null){	
        	MyLog.d(TAG, "ToEmail " + b.getString(EXTRA_EMAIL_TO));
        }
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(13);
	        
        // The key's presence decides, so a username stored as null is still taken from the bundle
        // rather than replaced by the default.
        if(b.containsKey(EXTRA_USERNAME)) {
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_USERNAME, b.getString(EXTRA_USERNAME)));
        }
        else {
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_USERNAME, "anonymoususer"));
        }
        
        // add from email, if it exists
        if(b.getString(EXTRA_EMAIL_FROM) != null) {
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_FROM_EMAIL, b.getString(EXTRA_EMAIL_FROM)));
		}
        
        // add from name, if it exists
        if(b.getString(EXTRA_NAME_FROM) != null) {
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_FROM_NAME, b.getString(EXTRA_NAME_FROM)));
		}

        // add to email, if it exists
        if(b.getString(EXTRA_EMAIL_TO) != null) {
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_TO_EMAIL, b.getString(EXTRA_EMAIL_TO)));
		}
        
        // send message?
        if(b.getBoolean(EXTRA_IS_SMS, false)) {
            // An absent or false flag leaves the toSms part out entirely instead of sending 0.
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_TO_SMS, "1"));
		}
		/**
		 * subject
		 */
        if(b.getString(EXTRA_SUBJECT) != null) {
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_SUBJECT, b.getString(EXTRA_SUBJECT)));
		}
		/**
		 * message was inserted by the user.
		 */
		if(b.getString(EXTRA_MESSAGE) != null) {
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_MESSAGE, b.getString(EXTRA_MESSAGE)));
		}
	    /**
	     * latitude
	     */
        if(b.getDouble(EXTRA_LATITUDE, Double.MAX_VALUE) != Double.MAX_VALUE) {
            // Double.MAX_VALUE acts as an absence marker: a missing key returns it and the part is
            // skipped, while a stored 51.5 is sent as "51.5".
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_LATITUDE, Double.toString(b.getDouble(EXTRA_LATITUDE))));
		}
		/**
		 * longitude
		 */
        if(b.getDouble(EXTRA_LONGITUDE, Double.MAX_VALUE) != Double.MAX_VALUE) {
            // Same marker test for longitude, so either coordinate can be sent without the other.
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_LONGITUDE, Double.toString(b.getDouble(EXTRA_LONGITUDE))));
		}
		/**
		 * Notify?
		 */
        if(b.getString(EXTRA_NOTIFY) != null) {
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_NOTIFY, b.getString(EXTRA_NOTIFY)));
		} else {
            // Defaults to "0" when the bundle has no notify string.
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_NOTIFY, "0"));
		}
        /**
         * Video orientation.
         */
        nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_ORIENTATION,"1"));
		/**
		 * Copy?
		 */
        if(b.getString(EXTRA_COPY) != null) {
            // Copy follows the same rule as notify, defaulting to "0".
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_COPY, b.getString(EXTRA_COPY)));
		} else {
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_COPY, "0"));
		}
		/**
		 * Self Destruct Time
		 */
        if(b.getString(EXTRA_SELF_DESTRUCT_TIME) != null) {
            // Sent whenever present, independent of the selfDestruct flag.
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_SELF_DESTRUCT_TIME, b.getString(EXTRA_SELF_DESTRUCT_TIME)));
		}
		/**
		 * Self Destruct
		 */
        if(b.getString(EXTRA_SELF_DESTRUCT) != null) {
            // Any non-null string takes this branch, including "0", so views are considered only
            // when a selfDestruct value exists at all.
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_SELF_DESTRUCT, b.getString(EXTRA_SELF_DESTRUCT)));
			/**
			 * Self Destruct Views
			 */
            if(b.getString(EXTRA_SELF_DESTRUCT_VIEWS) != null) {
                nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_SELF_DESTRUCT_VIEWS, b.getString(EXTRA_SELF_DESTRUCT_VIEWS)));
			}
		} else {
            nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_SELF_DESTRUCT, "0"));
		}

        // Callers get the list without the file name part, which onHandleIntent appends.
        return nameValuePairs;
    }
}
