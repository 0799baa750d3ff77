/*
 * Loads the page named by the url extra in a WebView with JavaScript on, and exposes this activity
 * to page scripts as console, so a page that logs one exact message closes the screen.
 */
package com.midelin.SeekThermal;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DeviceRegistrationActivity extends Activity {

    /**
     * Extra key under which callers pass the page address.
     */
    public static final String INTENT_EXTRA_URL = "url";

	private WebView webView;

	@JavascriptInterface
	public void log(String msg) {
		if ((msg != null) && (msg.equals("closeWebView called"))) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_registration);

		webView = findViewById(R.id.device_registration_view);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Registered as "console", so page console.log calls map to log above.
		webView.addJavascriptInterface(this, "console");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();// Refuse to load pages with SSL certificate errors

			}
		});

		String url = getIntent().getStringExtra(INTENT_EXTRA_URL);
		webView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_device_registration, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
