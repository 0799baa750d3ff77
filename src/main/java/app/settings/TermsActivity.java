/*
 * Shows a web page whose URL and header text arrive as the "url" and "title" intent extras, inside
 * a full-screen window with a black custom action bar whose arrow closes it. Network availability
 * is checked before loading; without it a dialog offers only to close. A private WebViewClient
 * shows the progress bar while loading, hides the black cover on success, and on failure keeps the
 * cover up and shows a no-network or load-failure dialog that finishes the activity. Back presses
 * walk the WebView history but finish once the user is back on the page the requested URL resolved
 * to.
 */
package app.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midelin.SeekThermal.ConnectivityHelper;
import com.midelin.SeekThermal.R;

/** Loads a url and provides navigation for open web pages
 */
public class TermsActivity extends Activity {
    private WebView webView;
    private View coverView;
    private ProgressBar progressBar;
    private String termsUrl;
    private String pageTitle;
    /**
     * Starts as the requested URL and is replaced by the final URL of the first page loaded from
     * it, e.g. after a redirect.
     */
    private String currentUrl;

    @Override
    public void onBackPressed() {
        // Going back from the resolved page would only replay the redirect, so the activity
        // finishes instead.
        if (currentUrl.equals(webView.getUrl())) {
            finish();
        }
        else if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, hence before the layout is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_terms_and_conditions);

        termsUrl = getIntent().getStringExtra("url");
        pageTitle = getIntent().getStringExtra("title");
        currentUrl = termsUrl;

        webView = findViewById(R.id.web_terms_and_conditions);
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebViewClient(new TermsWebViewClient());
        coverView = findViewById(R.id.black_cover);
        progressBar = findViewById(R.id.progress_web_download);

        // Without a network the page is never loaded; the dialog's button closes the activity.
        if (!ConnectivityHelper.isNetworkAvailable(this)) {
            ConnectivityHelper.showNoNetworkDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        else {
            webView.loadUrl(termsUrl);
        }

        setupActionBar();
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        LayoutInflater inflater = getLayoutInflater();
        View customActionBar = inflater.inflate(R.layout.preference_actionbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(customActionBar, params);

        actionBar.setCustomView(customActionBar);
        (customActionBar.findViewById(R.id.back_arrow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView)customActionBar.findViewById(R.id.header)).setText(pageTitle);
    }

    /**
     * Not cancelable, so only the OK button dismisses it, and that finishes the activity; nothing
     * is shown if the activity is already finishing.
     */
    private void showLoadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TermsActivity.this);
        builder.setMessage(R.string.load_content_fail);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });

        if (!isFinishing()) {
            builder.show();
        }
    }

    private class TermsWebViewClient extends WebViewClient {
        /**
         * Reset in onPageStarted, set by onReceivedError and read in onPageFinished, so it
         * reflects only the latest load.
         */
        boolean hasError;

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only a load that started from the requested URL updates currentUrl; links followed
            // from it leave it unchanged.
            if (termsUrl.equals(webView.getOriginalUrl())) {
                currentUrl = webView.getUrl();
            }

            // On error the black cover stays visible and the dialog depends on whether the network
            // is still reachable.
            if (hasError) {
                coverView.setVisibility(View.VISIBLE);
                if (!ConnectivityHelper.isNetworkAvailable(TermsActivity.this)) {
                    ConnectivityHelper.showNoNetworkDialog(TermsActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
                else {
                    showLoadError();
                }
            }
            else {
                progressBar.setVisibility(View.INVISIBLE);
                coverView.setVisibility(View.INVISIBLE);
            }

            // Passing true also deletes the WebView's disk cache after every load.
            view.clearCache(true);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            hasError = false;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hasError = true;
        }
    }
}
