/*
 * Supplies the SMS specifics to its base send form: picked contacts go to the sms_to field, phone
 * numbers are read from contact data, and sending only marks the bundle as SMS, with no sender or
 * subject.
 */
package com.fenlenor.activity;

import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.fenlenor.R;
import com.fenlenor.upload.DataUploadAsyncTask;

/**
 * The form which sends the video by SMS
 */
public class SendSmsActivity extends BaseSendActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_sms);
	}

	@Override
	protected int toFieldId() {
		return R.id.sms_to;
	}

	@Override
	protected String contactDataField() {
		return Phone.NUMBER;
	}

	@Override
	protected String contactDataType() {
		return Phone.CONTENT_ITEM_TYPE;
	}

	@Override
	protected void sendData() {
		Bundle bundle = new Bundle();
		bundle.putBoolean(DataUploadAsyncTask.EXTRA_IS_SMS, true);
		sendData(bundle);
	}
}
