/*
 * Shows a web page, chosen by a URL argument, in a WebView with JavaScript and DOM storage on.
 * History, cache, form data and cookies are cleared before the page loads. While each page loads,
 * a non-cancelable spinner is shown and the WebView is hidden, and every link opens inside the
 * same view. Downloads go to the system DownloadManager and are saved to the public Downloads
 * folder. Load errors dismiss the spinner and, except for I/O and timeout errors, show a toast.
 */
package com.belnenex.nsa.fragment;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belnenex.nsa.R;

public class AgreementEulaFragment extends Fragment {

    private ProgressDialog progressDialog;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Argument key under which the page URL survives recreation.
     */
    private static final String ARG_URL = "url";

    private String mParam1;
    private String mParam2;

    private String url;

    /**
     * The framework needs this constructor to recreate the fragment; the URL then comes back from
     * the arguments in onCreate.
     */
    public AgreementEulaFragment() {

    }
    /**
     * The URL is also kept in the arguments, so a copy the FragmentManager recreates loads the
     * same page.
     */
    public AgreementEulaFragment(String url) {
        this.url = url;
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        setArguments(args);
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AgreementEulaFragment.
     */
    public static AgreementEulaFragment newInstance(String param1, String param2) {
        // No URL argument is stored here, so url stays null for a fragment made this way.
        AgreementEulaFragment fragment = new AgreementEulaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments overwrite the field, so a recreated fragment gets the same URL as the
        // original. Without arguments, url keeps whatever the constructor set.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            url = getArguments().getString(ARG_URL);
        }
    }

    /** The layout holding the web view; the privacy policy page has its own. */
    protected int layout() {
        return R.layout.fragment_agreement_eula;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout(), container, false);

        // set progress dialog
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage(getString(R.string.message_load_please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        WebView webView = view.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();

        // Media on the page may start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);

        // Allow plugins, PDFs, etc...
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Allow local file storage
        webView.getSettings().setAllowFileAccess(true);

        // Use localStorage
        webView.getSettings().setDomStorageEnabled(true);

        //Wide viewport
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);


        //Enable vertical scrollbar on web view
        webView.setVerticalScrollBarEnabled(true);

        //Allow passive mixed content (HTTPS/HTTP), block mixed scripts
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Renders the WebView on a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // History, form data, memory and disk cache, and all cookies are wiped, so each opening
        // starts without earlier session state. The cookie call clears the app-wide cookie store,
        // not just this view's.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        CookieManager.getInstance().removeAllCookie();

        // Set ChromeClient
        webView.setWebChromeClient(new WebChromeClient());

        // Hands a download to the system service with the page's cookies and user agent, so the
        // server sees the same session. The file name is guessed from the URL, Content-Disposition
        // and MIME type, and the notification stays after completion.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);

            String cookies = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("cookie", cookies);

            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file...");
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
            DownloadManager dm = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(requireContext(), "Downloading File", Toast.LENGTH_LONG).show();
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // Start Loader
                progressDialog.show();
                // The view stays hidden until onPageFinished, so partial renders are not seen.
                // This runs again on every navigation.
                webView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Stop Loader
                progressDialog.dismiss();
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                progressDialog.dismiss();
                showErrorInfo(errorCode, description);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                progressDialog.dismiss();
                showErrorInfo(webResourceError.getErrorCode(), webResourceError.getDescription().toString());
            }
        });


        // Load Web Content
        webView.loadUrl(url);

        return view;
    }

    private void showErrorInfo(Integer errorCode, String errorDescription) {
        // I/O and timeout errors stay silent. Others produce a toast: for example,
        // ERROR_HOST_LOOKUP with description d ends in "Error Code: -2 - d".
        if (errorCode != WebViewClient.ERROR_IO && errorCode != WebViewClient.ERROR_TIMEOUT) {
            String errorMsg = "Please check your internet connection and reload the page.";
            errorMsg += "\nError Code: " + errorCode + " - " + errorDescription;
            Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
    }

}
