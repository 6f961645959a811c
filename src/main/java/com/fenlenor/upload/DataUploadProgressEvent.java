/*
 * Bus event that carries a single TransferProgress value from DataUploadAsyncTask's progress
 * updates to subscribers.
 */
package com.fenlenor.upload;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferProgress;

public class DataUploadProgressEvent {
	private TransferProgress progress;
	public DataUploadProgressEvent (TransferProgress progress){
		this.progress= progress;
	}
	public TransferProgress getProgress(){
		return this.progress;
	}
}
