/*
 * Renders an HTML string in an off-screen WebView and, once the page has finished loading, hands
 * it to the system print service as a job named "Prescription" with default print attributes. The
 * mWebView field keeps the view referenced while the page loads and is cleared once the job has
 * been created.
 */
package com.bralerix.pat.engine.print;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HTMLPrinter {
    private WebView mWebView;
    private Activity mActivity;

    public HTMLPrinter(Activity activity) {
        mActivity = activity;
    }

    public void print(String html) {
        mWebView = new WebView(mActivity);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                createWebPrintJob(webView);
                mWebView = null;
            }
        });
        // The asset base URL lets relative links in the HTML resolve against the app's bundled
        // assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/HTML" , "UTF-8", null);
    }

    private void createWebPrintJob(WebView webView) {

        PrintManager printManager = (PrintManager) mActivity.getSystemService(Context.PRINT_SERVICE);

        String jobName = "Prescription";

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }
}
