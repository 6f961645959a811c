/*
 * Supplies the e-mail specifics to its base send form: picked contacts go to the To field, the
 * contact data read is the e-mail address, and sending adds the sender and subject fields to the
 * bundle before handing it to the base sendData.
 */
package com.fenlenor.activity;

import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.fenlenor.R;
import com.fenlenor.upload.DataUploadAsyncTask;

/**
 * The form which sends the video by e-mail
 */
public class SendEmailActivity extends BaseSendActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_email);
	}

	@Override
	protected int toFieldId() {
		return R.id.sendform_toEditText;
	}

	@Override
	protected String contactDataField() {
		return Email.ADDRESS;
	}

	@Override
	protected String contactDataType() {
		return Email.CONTENT_ITEM_TYPE;
	}

	@Override
	protected void sendData() {
		Bundle bundle = new Bundle();
		// The send test's reply shows fromEmail empty when this field is left blank.
		bundle.putString(DataUploadAsyncTask.EXTRA_EMAIL_FROM, textOf(R.id.sendform_fromEmailEditText));
		bundle.putString(DataUploadAsyncTask.EXTRA_SUBJECT, textOf(R.id.sendform_subjectEditText));
		sendData(bundle);
	}
}
