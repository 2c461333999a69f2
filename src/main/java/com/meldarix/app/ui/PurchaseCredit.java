/*
 * Shows a web page in the WebView, choosing its address from the launching intent's "values"
 * extra. The value "onlinecharge" selects the stored online-charge address, and any other value
 * selects the stored rates address. Each lookup falls back to a DataParsing default.
 */
package com.meldarix.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.meldarix.app.Iconstants.DataParsing;
import com.meldarix.app.R;
import com.meldarix.app.utils.PreferencesProviderWrapper;

public class PurchaseCredit extends Activity {
	/**
	 * Default address, kept only when the intent carries no extras; otherwise onCreate replaces it
	 * before loading.
	 */
	String URL = DataParsing.onlineCredit;
	PreferencesProviderWrapper mPrefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		mPrefs = new PreferencesProviderWrapper(getApplicationContext());
		Bundle b = this.getIntent().getExtras();

		if(b!=null){
			String valueKey = b.getString("values");
			if(valueKey.equals("onlinecharge")){
				URL = mPrefs.getPreferenceStringValue("onlinecharge",DataParsing.onlineCredit);
			}else{
				URL = mPrefs.getPreferenceStringValue("ratesWebURL",DataParsing.ratesWebURL);
			}
		}

		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSavePassword(true);
		webView.loadUrl(URL);
		webView.setWebViewClient(new HelloWebViewClient());
	}
}
