/*
 * Hosts a WebView for one customer-service URL taken from the "extra_url" intent extra, which
 * createIntent sets; without it the activity finishes at once. JavaScript alerts and confirms are
 * shown as SDK message dialogs, and their JsResult is answered from the dialog's buttons. A file
 * request from the page opens an image picker. onActivityResult then hands the picked item to the
 * waiting upload callback, or null, and clears it. The page can close the activity through the
 * "pgmpsdk_bridge" object.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.util.FileUtil;
import com.dranoto.sdk.util.Logger;

public final class CsWebActivity extends Activity {

    private WebView webView;
    private String url;

    private ValueCallback<Uri> uploadCallback;
    private ValueCallback<Uri[]> uploadCallbackArray;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
            return;
        }

        // The key must match the one createIntent writes; a missing extra ends the activity before
        // any view exists.
        final String url = getIntent().getStringExtra("extra_url");
        if (url == null) {
            finish();
            return;
        }

        // Create web view
        webView = new WebView(this);

        // Apply web view settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        // JavaScript must be on for the bridge added below and for the alert and confirm hooks to
        // ever run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Logger.logDebugAlways("CsWebActivity", "onJsAlert: " + message);

                MessageDialogFragment dialog = new MessageDialogFragment().setMessage(message);
                dialog.buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                };
                dialog.show(CsWebActivity.this);

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                Logger.logDebugAlways("CsWebActivity", "onJsConfirm: " + message);

                MessageDialogFragment dialog = new MessageDialogFragment().setMessage(message)
                        .setPositiveTextRes(android.R.string.ok);
                dialog.negativeTextRes = android.R.string.cancel;
                dialog.buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button confirms; the negative button or any other
                        // value cancels, so the page's confirm() returns false.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            result.confirm();
                        } else {
                            result.cancel();
                        }
                    }
                };
                dialog.show(CsWebActivity.this);

                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Logger.logDebugAlways("CsWebActivity", "onJsPrompt: " + message);
                // Prompts are only logged and then get the WebView's default handling.
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {

                // The WebView waits until each callback is answered, so a still-pending one is
                // first answered with null before the new one replaces it.
                if (uploadCallbackArray != null) {
                    uploadCallbackArray.onReceiveValue(null);
                }
                uploadCallbackArray = filePathCallback;

                Intent content = new Intent(Intent.ACTION_PICK);
                // Picks from an image directory, wrapped in a chooser so the user selects the app.
                content.setType("vnd.android.cursor.dir/image");

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, content);

                // Request code 1 is what onActivityResult matches; any other code is treated as a
                // cancel.
                startActivityForResult(chooserIntent, 1);

                return true;
            }
        });

        // 컨탠츠 뷰를 설정하고
        setContentView(webView);

        webView.addJavascriptInterface(new JsBridge(), "pgmpsdk_bridge");

        // 해당 웹뷰클라이언트 실행
        webView.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On cancel or a foreign request code, both pending callbacks are answered with null and
        // cleared, so the page's file input is not left waiting.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
            // Clear callbacks
            if (uploadCallbackArray != null) {
                uploadCallbackArray.onReceiveValue(null);
            }
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(null);
            }
            uploadCallbackArray = null;
            uploadCallback = null;

            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // From Lollipop on, uploads go through the array callback set by onShowFileChooser; below
        // it, the single-Uri callback is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (uploadCallbackArray == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // Exactly one picked item is passed back, or null when there is none.
            Uri result = parseResult(data);
            uploadCallbackArray.onReceiveValue(result != null ? new Uri[] { result } : null);
            uploadCallbackArray = null;
        } else {
            if (uploadCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            Uri result = parseResult(data);
            Logger.logDebugAlways(getClass().getName(), "openFileChooser : " + result);
            uploadCallback.onReceiveValue(result);
            uploadCallback = null;
        }
    }

    /**
     * Below Lollipop the picked content Uri is turned into a "file:" Uri of its path through
     * FileUtil; with no data string it falls back to the url field, or null.
     */
    private Uri parseResult(Intent data) {
        if (data != null && !TextUtils.isEmpty(data.getDataString())) {
            String dataString = data.getDataString();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                dataString = "file:" + FileUtil.getPath(this, data.getData());
            }
            return Uri.parse(dataString);
        } else {
            return url != null ? Uri.parse(url) : null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The SDK sees each key event first; only if it does not consume it does normal activity
        // handling run.
        return PangSdk.dispatchKeyEvent(this, event, false) || super.dispatchKeyEvent(event);
    }

    /**
     * The only way this file builds the intent; openPage in CsManagerImpl passes the full URL with
     * app data.
     */
    static Intent createIntent(Activity activity, String url) {
        return new Intent(activity, CsWebActivity.class).putExtra("extra_url", url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    final class JsBridge {

        @JavascriptInterface
        public void webViewClose(String msg) {
            // The message argument is ignored; any call closes the page.
            finish();
        }

        @JavascriptInterface
        public void webViewResponse(String response, String data, boolean result) {
            Logger.logDebugAlways("CsWebActivity", "webViewResponse: "
                    + response + ", " + data + ", " + result);
        }

        /**
         * Logs the text passed from the page.
         *
         * @param msg text from the page
         */
        @JavascriptInterface
        public void webViewClipBoard(String msg) {
            Logger.logDebugAlways("CsWebActivity", "webViewClipBoard: " + msg);
        }
    }
}
