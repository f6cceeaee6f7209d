/*
 * Receives web dialog events. Subclasses must handle WebView creation, page finish and load
 * errors. Show and dismiss default to doing nothing, so only the ones needed are overridden.
 */
package com.dranoto.sdk.dialog;

import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.webkit.WebView;

@Keep
@SuppressWarnings("unused")
public abstract class OnWebDialogListener implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    public abstract void onCreateWebView(WebView webView);

    public abstract void onPageFinished(String url);

    @Override
    public void onShow(DialogInterface dialog) {
        // nothing
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // nothing
    }

    /** 웹 수신 에러 **/
    public abstract void onReceivedError(String url, int errorCode, String description);
}
