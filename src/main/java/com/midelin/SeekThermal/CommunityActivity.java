/*
 * Hosts a full-screen web page whose address comes from the "url" intent extra, under a black
 * action bar that holds only a custom back arrow. The web view runs JavaScript with DOM storage
 * and cookies, and a chrome client drives the progress bar until the page reports 100. Back, from
 * either the arrow or the hardware key, steps through the web history first and leaves the
 * activity only when there is none. Each resume checks that the terms are accepted; if not, the
 * terms dialog is shown and its button closes the activity.
 */
package com.midelin.SeekThermal;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.settings.DebugLog;
import util.TermsHelper;

@SuppressLint("JavascriptInterface")
public class CommunityActivity extends Activity {
    private static final String TAG = CommunityActivity.class.getSimpleName();
    private ProgressBar progressBar;
    private String url;
    private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why the action bar and
		// fullscreen setup come first.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        setContentView(R.layout.activity_community);
		
		final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);	// remove app icon
        actionBar.setDisplayShowTitleEnabled(false);	// remove title text
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		
        View actionbarLayout = getLayoutInflater().inflate(R.layout.community_actionbar, null);
        // The custom layout fills the whole action bar, and the icon and title are hidden so that
        // only this layout shows.
        actionBar.setCustomView(actionbarLayout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    	actionbarLayout.findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    if(webView.canGoBack()){
			    	webView.goBack();
			    } else {
				  	finish();
			    }
			}
        });
    	
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        
		// If the extra is missing, url is null, and that null goes both to the log and to loadUrl.
		url = getIntent().getStringExtra("url");
		DebugLog.debug(TAG, "setUpView# url: " + url);

        webView = findViewById(R.id.web_community);
		webView.setWebViewClient(new CommunityWebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowContentAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar is removed from the layout and is never made visible again here,
                // so later page loads only update the hidden bar.
                if(progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progress);
                }
            }
        });
        
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// back navigates inside the web view while it has history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
		
    @Override
    public void onPause() {
        super.onPause();
        // A failure in the web view's own pause is caught and logged with the url instead of
        // propagating out of the activity pause.
        try {
            webView.onPause();
        } catch (Exception e) {
        	DebugLog.debug(TAG, "onPause exception #url: " + url);
        }
    }
    
 	@Override
	protected void onResume() {
		super.onResume();
		
		// Until the terms are accepted the web view is not resumed; the dialog's button closes the
		// activity instead.
		if(!TermsHelper.isAccepted(CommunityActivity.this)) {
			TermsHelper.showTermsDialog(CommunityActivity.this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					finish();
				}
			});
			return;
		}
		webView.onResume();
	}
 	
    @Override
    protected void onStart() {
        super.onStart();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public class CommunityWebViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
