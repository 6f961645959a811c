/*
 * Bus event that passes one TransferProgress snapshot from VideoUploadAsyncTask to bus
 * subscribers.
 */
package com.fenlenor.upload;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferProgress;

public class VideoUploadProgressEvent {
	private TransferProgress progress;
	public VideoUploadProgressEvent(TransferProgress progress){
		this.progress= progress;
	}
	public TransferProgress getProgress(){
		return this.progress;
	}
}
