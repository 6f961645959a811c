/*
 * Carries DataUploadAsyncTask's final string, either the server's reply or an error message.
 */
package com.fenlenor.upload;

public class DataUploadResultEvent {
	private String result;
	public DataUploadResultEvent(String result) {
		this.result= result;
	}
	
	public String getResult(){
		return this.result;
	}
}
