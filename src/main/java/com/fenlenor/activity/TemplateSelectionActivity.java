package com.fenlenor.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlenor.HttpUtils;
import com.fenlenor.PreferencesHelper;
import com.fenlenor.R;

/**
 * Shows the upload server's template chooser for the user; Done returns to the send form.
 */
public class TemplateSelectionActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_selection);
		WebView webView = findViewById(R.id.template_webview);
		// follow the chooser's links inside the view
		webView.setWebViewClient(new WebViewClient());
		String username = PreferencesHelper.getString(this, "username");
		webView.loadUrl(HttpUtils.serverUrl("http://appmobile.upload-service.example/msgviewer/chooseTemplate.do?userName=" + Uri.encode(username)));
	}

	public void onDone(View v) {
		setResult(RESULT_OK);
		finish();
	}
}
