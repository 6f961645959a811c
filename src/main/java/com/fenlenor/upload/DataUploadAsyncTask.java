/*
 * Sends a video's details (user name, file name, sender and recipient, message text, and the
 * notify, copy and self-destruct settings) to the upload server as a multipart form POST on a
 * background thread, then reports the server's reply on the app bus. The task registers itself on
 * the bus when it is built. doInBackground takes the first Bundle, getParams turns it into ordered
 * name/value pairs, and postDataToServer sends them and reads back the reply body. Any exception
 * becomes an error string, so onPostExecute posts a DataUploadResultEvent whether the post worked
 * or not.
 */
package com.fenlenor.upload;

import android.os.AsyncTask;
import android.os.Bundle;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferProgress;
import com.fenlenor.HttpUtils;
import com.fenlenor.MyBus;
import com.fenlenor.MyLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * Upload the data about the video such as TO email, FROM email.  This data is used by the server to send the email
 * notifications when requested.
 */
public class DataUploadAsyncTask extends AsyncTask<Bundle, TransferProgress, String> {

	/**
	 * EXTRA_ keys are the Bundle keys callers fill in; the SERVICEKEY_ names below are the form
	 * field names the server receives.
	 */
	public static final String EXTRA_USERNAME = "username";
	public static final String EXTRA_VIDEO_URI = "uri";
	public static final String EXTRA_NOTIFY= "notify";
	public static final String EXTRA_SELF_DESTRUCT= "selfDestruct";
	public static final String EXTRA_SELF_DESTRUCT_VIEWS= "selfDestructViews";
	public static final String EXTRA_SELF_DESTRUCT_TIME= "selfDestructTime";
	
	public static final String EXTRA_BUCKET_NAME = "bucket";
	public static final String EXTRA_EMAIL_TO = "toemail";
	public static final String EXTRA_EMAIL_FROM = "fromemail";
	public static final String EXTRA_NAME_FROM = "fromname";
	public static final String EXTRA_IS_SMS= "isSms";
	public static final String EXTRA_SUBJECT= "subject";
	public static final String EXTRA_MESSAGE= "message";
	public static final String EXTRA_COPY= "copy";
	public static final String EXTRA_LATITUDE = "latitude";
	public static final String EXTRA_LONGITUDE = "longitude";
	
	public static final String EXTRA_MESSENGER = "messenger";

	private static final String TAG = "DataUploadAsyncTask";
	
	private static final String SERVICEKEY_USERNAME= "userName";
	/**
	 * Public because the file name is read from the Bundle under this key, not under an EXTRA_
	 * key, so callers must store it as "fileName".
	 */
	public static final String SERVICEKEY_FILE_NAME = "fileName";
	private static final String SERVICEKEY_TO_EMAIL = "toEmail";
	private static final String SERVICEKEY_TO_SMS = "toSms";
	private static final String SERVICEKEY_FROM_EMAIL = "fromEmail";
	private static final String SERVICEKEY_FROM_NAME= "fromName";
	private static final String SERVICEKEY_SUBJECT = "subject";
	private static final String SERVICEKEY_MESSAGE = "message";
	private static final String SERVICEKEY_ORIENTATION = "orientation";
	private static final String SERVICEKEY_NOTIFY = "notify";
	private static final String SERVICEKEY_COPY = "copy";
	private static final String SERVICEKEY_SELF_DESTRUCT = "selfDestruct";
	private static final String SERVICEKEY_SELF_DESTRUCT_VIEWS = "selfDestructViews";
	private static final String SERVICEKEY_SELF_DESTRUCT_TIME= "selfDestructTime";
	private static final String SERVICEKEY_LATITUDE = "latitude";
	private static final String SERVICEKEY_LONGITUDE = "longitude";

	private static final String SERVICEKEY_FILE_SIZE = "fileSize";
	private static final String SERVICEKEY_CHUNK_TOTAL= "chunkTotal";
	private static final String SERVICEKEY_CHUNK_ID = "chunkId";
	

	/**
	 * Registration happens at construction, before execute is called.
	 */
	public DataUploadAsyncTask() {
		MyBus.getInstance().register(this);
	}

	@Override
	protected String doInBackground(Bundle... bundles) {
		String result=null;
		// Only the first Bundle is used; this line is outside the try, so calling execute with no
		// Bundle throws instead of producing an error string.
		Bundle bundle= bundles[0];
		try {
			result=postDataToServer(bundle);
		} catch (Exception e) {
			e.fillInStackTrace();
			// The failure is returned as a string starting with "unable to upload data: ", so
			// subscribers get failures and server replies through the same event.
			result= "unable to upload data: "+e.getMessage();
		}
		return result;
	}

	
	@Override
	protected void onProgressUpdate(TransferProgress... progress) {
		// Only the first progress value of each batch is forwarded.
		TransferProgress p= progress[0];

		MyBus.getInstance().post(new DataUploadProgressEvent(p));
	}

	@Override
	protected void onPostExecute(String result) {
		
		System.out.println("DataUploadAsyncTask.onPostExecute Data Upload is complete");
		
		// onPostExecute runs on the main thread, so bus subscribers get the result there.
		MyBus.getInstance().post(new DataUploadResultEvent(result));

		
	}

	
	/**
	 * Post the data over the wire to the server.
	 * @param bundle Bundle containing data about the video
	 * @return status message returned from the server.
	 * @throws Exception
	 */
	protected String postDataToServer(Bundle bundle)throws Exception{
		
		// Each call builds a new client, and its connection manager is shut down after the reply
		// has been read.
		HttpClient client = new DefaultHttpClient();
		String url= HttpUtils.serverUrl("https://www.upload-server.example/app/dataUpload");

		HttpPost post = new HttpPost(url); 

		// Add your data
		List<NameValuePair> nameValuePairs = getParams(bundle);
		
		// Each pair from getParams becomes one UTF-8 text part, in list order.
		MultipartEntity ent = new MultipartEntity (HttpMultipartMode.BROWSER_COMPATIBLE);
		
		for (int i = 0; i < nameValuePairs.size(); i++) {
            NameValuePair nvp = nameValuePairs.get(i);
            MyLog.d (TAG, "Index "+String.valueOf(i)+" Name "+ nvp.getName()+" Value "+nvp.getValue());
            ent.addPart(nvp.getName(), new StringBody (nvp.getValue(), Charset.forName("UTF-8")));
        }
		
		System.out.println("submitting data to "+url);
	
		
		post.setEntity(ent);

		// Execute HTTP Post Request
		HttpResponse response = client.execute(post);
		
		Header[] headers= response.getAllHeaders();
		String stringForHeaders = HttpUtils.stringForHeaders (headers);
		System.out.println(stringForHeaders);
		// The status code is only logged; the body is returned whatever the status is.
		MyLog.d (TAG, "Status Code "+ String.valueOf(response.getStatusLine().getStatusCode()));

		         
		HttpEntity entity = response.getEntity();
		StringBuilder result= new StringBuilder();
		
		// With no entity the builder stays empty, so the method returns "" rather than null.
		if (entity != null) {
			InputStream instream = entity.getContent();
		        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
		        String line;
		        MyLog.d (TAG, "response entity***");

		        // readLine drops line breaks, so a reply of "ok" then "done" on two lines is
		        // returned as "okdone".
		        while ((line = reader.readLine()) != null) {
		        	MyLog.d (TAG, "    "+line);
		        	result.append(line);
		        }
		        reader.close();
		}
		client.getConnectionManager().shutdown();
		
		return result.toString();
		
	}
	

	/**
	 * Builds the form fields in a fixed order. refBy, bucket, userName, fileName, notify,
	 * orientation, copy and selfDestruct are always added; the other fields are added only when
	 * the Bundle holds a non-null string for them.
	 */
	private List<NameValuePair> getParams(Bundle b){
		
		if (b.getString(EXTRA_EMAIL_TO) != null){
			MyLog.d(TAG, "ToEmail "+b.getString(EXTRA_EMAIL_TO));
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
		// Both values are constants and are never read from the Bundle.
		nameValuePairs.add(new BasicNameValuePair("refBy", "android2"));
		nameValuePairs.add(new BasicNameValuePair(EXTRA_BUCKET_NAME, "viduploader-tokyo"));
		
		// add user name or fall back to the default user
		if (b.containsKey(EXTRA_USERNAME)){
			nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_USERNAME, b.getString(EXTRA_USERNAME)));
		}
		else{
			nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_USERNAME, "defaultuser"));

		}
		
		// Added even when the Bundle has no file name, in which case the value is null.
		nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_FILE_NAME, b.getString(SERVICEKEY_FILE_NAME)));
		
		// optional values
		if (b.getString(EXTRA_EMAIL_FROM) != null ){
			nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_FROM_EMAIL, b.getString(EXTRA_EMAIL_FROM)));
		}
		
		if (b.getString(EXTRA_NAME_FROM) != null ){
			nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_FROM_NAME, b.getString(EXTRA_NAME_FROM)));
		}
		if (b.getString(EXTRA_EMAIL_TO) != null){
			nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_TO_EMAIL, b.getString(EXTRA_EMAIL_TO)));
		}
		// add toSMS if set
		if (b.getBoolean(EXTRA_IS_SMS, false)){
			nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_TO_SMS, "1"));
		}
		
		if (b.getString(EXTRA_SUBJECT)!= null){
			nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_SUBJECT, b.getString(EXTRA_SUBJECT)));
		}
		
		if (b.getString(EXTRA_MESSAGE)!= null){
			nameValuePairs.add(new BasicNameValuePair(SERVICEKEY_MESSAGE, b.getString(EXTRA_MESSAGE)));
		}
		
		// notify and copy fall back to "0", so the server always receives both fields.
		if (b.getString(EXTRA_NOTIFY)!= null){
			nameValuePairs.add(new BasicNameValuePair(DataUploadAsyncTask.SERVICEKEY_NOTIFY, b.getString(EXTRA_NOTIFY)));
		}
		else{
			nameValuePairs.add(new BasicNameValuePair(DataUploadAsyncTask.SERVICEKEY_NOTIFY, "0"));
		}
		
		// Orientation is always sent as "1" and no Bundle value is consulted.
		nameValuePairs.add(new BasicNameValuePair(DataUploadAsyncTask.SERVICEKEY_ORIENTATION, "1"));
		
		if (b.getString(DataUploadAsyncTask.EXTRA_COPY) != null){
			nameValuePairs.add(new BasicNameValuePair(DataUploadAsyncTask.SERVICEKEY_COPY, b.getString(EXTRA_COPY)));
		}
		else{
			nameValuePairs.add(new BasicNameValuePair(DataUploadAsyncTask.SERVICEKEY_COPY, "0"));
		}
		// The time is sent whenever it is present, even when the self-destruct flag itself is
		// missing.
		if (b.getString(DataUploadAsyncTask.EXTRA_SELF_DESTRUCT_TIME) != null){
			nameValuePairs.add(new BasicNameValuePair(DataUploadAsyncTask.SERVICEKEY_SELF_DESTRUCT_TIME, b.getString(EXTRA_SELF_DESTRUCT_TIME)));
		}
		
		// Views are sent only together with the flag; for example, views "3" with no selfDestruct
		// value sends just selfDestruct=0.
		if (b.getString(DataUploadAsyncTask.EXTRA_SELF_DESTRUCT) != null){
			nameValuePairs.add(new BasicNameValuePair(DataUploadAsyncTask.SERVICEKEY_SELF_DESTRUCT, b.getString(EXTRA_SELF_DESTRUCT)));
			if (b.getString(DataUploadAsyncTask.EXTRA_SELF_DESTRUCT_VIEWS)!= null){
				nameValuePairs.add(new BasicNameValuePair(DataUploadAsyncTask.SERVICEKEY_SELF_DESTRUCT_VIEWS, b.getString(EXTRA_SELF_DESTRUCT_VIEWS)));
			}
			
		} else{
			nameValuePairs.add(new BasicNameValuePair(DataUploadAsyncTask.SERVICEKEY_SELF_DESTRUCT, "0"));
		}

	
		return nameValuePairs;
		
	}

	

	
	
}
