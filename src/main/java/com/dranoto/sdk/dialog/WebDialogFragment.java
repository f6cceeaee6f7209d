/*
 * Shows a web page inside the message dialog frame. createContentView either builds a WebView and
 * passes it to the base class as customView, or sets the web layout resource and finds the WebView
 * inside it. It then makes the WebView transparent and attaches a client that forwards page finish
 * and main-frame errors to webListener. Finally it loads any stored url and reports the WebView.
 * loadUrl may be called before or after the view exists: it stores the url for creation and also
 * loads at once if a WebView is present.
 */
package com.dranoto.sdk.dialog;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranoto.sdk.R;

/** 웹페이지를 보여줄 다이얼로그 */
@SuppressWarnings({"MethodsBooleanParametersNamingConvention", "WeakerAccess"})
public class WebDialogFragment extends MessageDialogFragment {
    // When false, the dialog_web layout is expected to contain a WebView with id webView, which is
    // used without a null check.
    boolean useWebViewAsContent;

    boolean transparentBackground;

    OnWebDialogListener webListener;

    private WebView webView;

    private String url;

    @Override
    public final String getFragmentName() {
        // Unlike the base class's random tag, every web dialog reports the same name: its class
        // name.
        return getClass().getName();
    }

    @Nullable
    @Override
    public final View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View result;
        if (useWebViewAsContent) {
            webView = new WebView(getHostContext());
            customView = webView;
            result = super.createContentView(inflater, container, savedInstanceState);
        } else {
            layoutRes = R.layout.dialog_web;
            result = super.createContentView(inflater, container, savedInstanceState);
            webView = result.findViewById(R.id.webView);
        }

        // Only the frame's background is cleared here; the WebView itself is made transparent
        // below in every case.
        if (transparentBackground && result != null)
            result.setBackgroundColor(Color.TRANSPARENT);

        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (webListener != null) {
                    webListener.onPageFinished(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Halts any further loading of the failing page before the listener is told.
                webView.stopLoading();

                if (webListener != null) {
                    webListener.onReceivedError(failingUrl, errorCode, description);
                }
            }

            // From API 23 this also fires for failed subresources; only a failed main frame stops
            // the page. The base method is not called: it would report the same error again
            // through the legacy method above.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                webView.stopLoading();

                if (webListener != null) {
                    webListener.onReceivedError(request.getUrl().toString(), error.getErrorCode(), String.valueOf(error.getDescription()));
                }
            }
        });

        // A url given to loadUrl before the view existed is loaded here.
        if (url != null) {
            webView.loadUrl(url);
        }

        if (webListener != null) {
            webListener.onCreateWebView(webView);
        }

        return result;
    }

    public final WebDialogFragment loadUrl(String url) {
        this.url = url;
        // Set only after a creation. Exceptions are printed rather than thrown, so the chained
        // call still returns this.
        if (webView != null) {
            try {
                webView.loadUrl(url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return this;
    }
}
