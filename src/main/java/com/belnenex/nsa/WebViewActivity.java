package com.belnenex.nsa;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belnenex.nsa.util.Fonts;

/**
 * Shows the page given by the "url" extra inside the app. The optional "title" extra heads the
 * screen; without it, type "eula" shows the EULA title and other pages none. The close button
 * and back (once the page history is used up) finish the screen.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        String type = getIntent().getStringExtra("type");
        if (title == null && "eula".equals(type)) title = getString(R.string.eula);

        TextView textTitle = findViewById(R.id.textTitle);
        textTitle.setTypeface(new Fonts(this).fontMedium());
        textTitle.setText(title);
        textTitle.setVisibility(title == null || title.equals("") ? View.GONE : View.VISIBLE);

        findViewById(R.id.buttonClose).setOnClickListener(v -> finish());

        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links stay inside this screen.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself is reported, not of its images or scripts.
                if (request.isForMainFrame()) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(WebViewActivity.this, "Please check your internet connection and reload the page.\nError Code: "
                            + error.getErrorCode() + " - " + error.getDescription(), Toast.LENGTH_LONG).show();
                }
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
