package com.fenlenor.upload;

import android.os.AsyncTask;

import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferProgress;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.fenlenor.MyBus;
import com.fenlenor.activity.HomeScreen;

import java.io.File;

/**
 * 
 * Upload the video to S3
 *
 */
public class VideoUploadAsyncTask extends AsyncTask<String, TransferProgress, String>{

	

	/**
	 * Each new instance registers itself with the bus before it runs.
	 */
	public VideoUploadAsyncTask(){
		MyBus.getInstance().register(this);
	}
	

	@Override
	protected void onPreExecute() {
		// The shared flags are cleared when the task is started, on the main thread, so readers
		// do not see the previous upload's state.
		MyBus.setUploadComplete(false);
		MyBus.setReadyToSendData(false);
	}

	@Override
	protected String doInBackground(String... params) {

		// params[0] is the local file path and params[1] the user name. Fewer than two params
		// throws.
		String cleanFilePath=params[0];
		
		String uploadFileKey= "";
		String username = params[1];
		if (username == null){
			username= "defaultuser";
		}

		File f = new File(cleanFilePath); 
		
		String id = HomeScreen.cognitoProvider.getCachedIdentityId();		

		// The object key is user/identity-file, e.g. "u1/id1-clip.mp4". The return value omits the
		// user prefix ("id1-clip.mp4").
		String uploadFile= id+"-"+f.getName();
		uploadFileKey=username+"/"+uploadFile;
		
		System.out.println( "* uploading file "+f.getPath()+" uploading to "+f.getName());
		System.out.println("* File size="+String.valueOf(f.length()+" bytes"));

		TransferManager transferManager = HomeScreen.transferManager;
		final Upload upload = transferManager.upload(new PutObjectRequest("viduploader-tokyo",uploadFileKey, f));
		
		if (upload.isDone()==false) {
			MyBus.setUploadedFileName(null);
			MyBus.setUploadComplete(false);
			
			 System.out.println("Transfer: " + upload.getDescription());
		      System.out.println("  - State: " + upload.getState());
		      System.out.println("  - Progress: " + upload.getProgress().getBytesTransferred());
		      
		}

		/*** Asynchronously track the progress of the upload */
        upload.addProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                // Called on a transfer thread. publishProgress hands the snapshot to the main
                // thread. Events after completion are not forwarded.
                if (upload.isDone() == false) {
                    VideoUploadAsyncTask.this.publishProgress(upload.getProgress());
                }
            }
        });
        
        // Wait for the upload to finish
        try {
            // Blocks this background thread until S3 finishes. An interrupt or a failed upload
            // turns the result into null.
            upload.waitForUploadResult();
            
        } catch (InterruptedException | AmazonClientException e) {
        	e.printStackTrace();
        	uploadFile= null;
        }

		return  uploadFile;
	}

	
	@Override
	protected void onProgressUpdate(TransferProgress... progress) {
		TransferProgress p= progress[0];

		MyBus.getInstance().post(new VideoUploadProgressEvent(p));
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs even when the result is null, so a null file name with uploadComplete true means
		// the upload was interrupted or failed.
		MyBus.setUploadComplete(true);
		MyBus.setUploadedFileName(result);
			
		System.out.println("VideoUploadAsyncTask.onPostExecute Upload is complete");
		
		MyBus.getInstance().post(new VideoUploadResultEvent(result));

		
	}
	
	

	
}
