/*
 * Holds the single Guava event bus that the activities, upload tasks and tests share, plus three
 * static fields describing the current upload; the tests check isUploadComplete and
 * getUploadedFileName after a failed video upload.
 */
package com.fenlenor;

import com.google.common.eventbus.EventBus;

/**
 * The app's one event bus, and the state of the current upload that the send forms read.
 */
public class MyBus {
	/**
	 * Subscribers stay registered until unregistered, which is why the tests unregister in finally
	 * blocks.
	 */
	private static final EventBus BUS = new EventBus();

	private static boolean uploadComplete;
	private static boolean readyToSendData;
	private static String uploadedFileName;

	public static EventBus getInstance() {
		return BUS;
	}

	public static boolean isUploadComplete() {
		return uploadComplete;
	}

	public static void setUploadComplete(boolean uploadComplete) {
		MyBus.uploadComplete = uploadComplete;
	}

	public static boolean isReadyToSendData() {
		return readyToSendData;
	}

	public static void setReadyToSendData(boolean readyToSendData) {
		MyBus.readyToSendData = readyToSendData;
	}

	public static String getUploadedFileName() {
		return uploadedFileName;
	}

	public static void setUploadedFileName(String uploadedFileName) {
		MyBus.uploadedFileName = uploadedFileName;
	}
}
