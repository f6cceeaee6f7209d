/*
 * WebView client for the payment pages; for each URL it decides whether the WebView loads it or
 * the system opens it in another app.
 */
package com.dranoto.sdk.billing.onestoreex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranoto.sdk.util.Logger;

/**
 * Keeps http(s) pages of the payment flow in the WebView and hands any other scheme the page opens
 * (a payment app link, for example) to the system as a view intent.
 */
final class OSExWebViewClient extends WebViewClient {

    private static final String TAG = "OSExWebViewClient";

    private final Activity activity;

    OSExWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.logDebug(TAG, "no activity for " + url);
        }
        // Returns true in both outcomes, so the WebView never loads a non-http URL, even when no
        // app can handle it.
        return true;
    }
}
