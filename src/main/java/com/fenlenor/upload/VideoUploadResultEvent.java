package com.fenlenor.upload;

/**
 * Bus event with the uploaded file name, or null if the wait was interrupted.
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
