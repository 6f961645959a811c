package com.fenlenor.upload;

/**
 * Bus event with the uploaded file name, or null if the upload was interrupted or failed.
 */
public class VideoUploadResultEvent {
	private String result;
	public VideoUploadResultEvent(String result) {
		this.result= result;
	}
	
	public String getResult(){
		return this.result;
	}
}
