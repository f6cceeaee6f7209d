/*
 * Exercises PangSdkDialog's message, web and network error dialogs, FragmentHelper's back-key
 * routing through MainActivity, and a few SDK views, on an activity that SdkTestSupport has
 * started and initialized. Button presses, web callbacks and OnSdkUICallback events all append to
 * one shared calls list. Each test compares that list with the expected order. Dialogs are found
 * with awaitTop and closed by clicking their button ids, so each step depends on the previous
 * dialog having been shown or dismissed.
 */
package com.dranoto.sdk.dialog;

import static com.dranoto.sdk.SdkTestSupport.awaitTop;
import static com.dranoto.sdk.SdkTestSupport.click;
import static com.dranoto.sdk.SdkTestSupport.exits;
import static com.dranoto.sdk.SdkTestSupport.string;
import static com.dranoto.sdk.SdkTestSupport.text;
import static com.dranoto.sdk.SdkTestSupport.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.TestEnv;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.view.CircleCloseButton;
import com.dranoto.sdk.view.FragmentContainerView;
import com.dranoto.sdk.view.RoundCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The public dialog calls, back-key handling of SDK screens, and OnSdkUICallback. */
@RunWith(RobolectricTestRunner.class)
public class PangSdkDialogTest {
    /**
     * Collects button values and event strings in the order they happen. JUnit builds a new
     * instance per test, so each test starts with an empty list.
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Records only the which value, so the list shows which button ended each dialog.
     */
    private final DialogInterface.OnClickListener listener = (dialog, which) -> calls.add(which);
    private MainActivity activity;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        activity = SdkTestSupport.startInitialized();
    }

    /** Dialogs by text and by resource report their button; OnSdkUICallback follows them. */
    @Test
    public void messageDialogsAndSdkUiCallback() {
        // Registered on the back stack before any dialog appears, so show and hide bracket each
        // dialog's button report.
        activity.getFragmentManager().addOnBackStackChangedListener(new FragmentHelper.OnSdkUICallback(activity) {
            @Override public void onShow() { calls.add("show"); }
            @Override public void onHide() { calls.add("hide"); }
        });
        PangSdkDialog.showMessageDialog(activity, "Title", "Body", "Yes", "No", listener);
        MessageDialogFragment dialog = awaitTop(activity, MessageDialogFragment.class);
        assertEquals("Title", text(dialog, R.id.title));
        assertEquals("Body", text(dialog, R.id.message));
        click(dialog, R.id.buttonNegative);

        // A negative text id of 0 means no negative button, which the visibility check below
        // confirms.
        PangSdkDialog.showMessageDialog(activity, R.string.notices, R.string.dialog_finish_game_ask_msg, android.R.string.ok, 0, listener);
        dialog = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(dialog, R.string.notices), text(dialog, R.id.title));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.buttonNegative).getVisibility());
        click(dialog, R.id.buttonPositive);
        // Each dialog yields show, then its button, then hide: the negative button of the first
        // dialog and the positive button of the second.
        assertEquals(List.of("show", DialogInterface.BUTTON_NEGATIVE, "hide", "show", DialogInterface.BUTTON_POSITIVE, "hide"), calls);
    }

    @Test
    public void webAndNetworkErrorDialogs() {
        // The shadow WebView only records this URL. Load errors are injected through its client
        // below.
        PangSdkDialog.showWebDialog(activity, "http://127.0.0.1:1/page", new OnWebDialogListener() {
            @Override public void onCreateWebView(WebView webView) { calls.add("created"); }
            @Override public void onPageFinished(String url) { }
            @Override public void onReceivedError(String url, int errorCode, String description) { calls.add(url + " " + description); }
            @Override public void onDismiss(DialogInterface dialog) { calls.add("dismissed"); }
        });
        WebDialogFragment page = awaitTop(activity, WebDialogFragment.class);
        // The WebView is the first child of the fragment's root view.
        WebView webView = (WebView) ((ViewGroup) page.getView()).getChildAt(0);
        assertEquals("http://127.0.0.1:1/page", shadowOf(webView).getLastLoadedUrl());
        // a failed image is no page error; a failed page is reported once, with its own URL
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, request("http://127.0.0.1:1/logo.png", false), error());
        client.onReceivedError(webView, request("http://127.0.0.1:1/page", true), error());
        // Back dismisses the web dialog; onDismiss is recorded once the pending work has settled.
        FragmentHelper.onBackPressed(activity);
        TestEnv.settle();
        // Only the main-frame error reaches onReceivedError, carrying the failed request's URL and
        // the error's description.
        assertEquals(List.of("created", "http://127.0.0.1:1/page refused", "dismissed"), calls);

        PangSdkDialog.showNetworkErrorDialog(activity, listener);
        MessageDialogFragment error = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(error, R.string.dialog_network_error_msg), text(error, R.id.message));
        click(error, R.id.buttonPositive);
        PangSdkDialog.showNetworkErrorFinishDialog(activity);
        MessageDialogFragment finish = awaitTop(activity, MessageDialogFragment.class);
        // The finish variant takes no listener, and exits must report true for its positive click.
        assertTrue(exits(() -> click(finish, R.id.buttonPositive)));
        // Index 3 holds the network error dialog's positive button, after the three entries from
        // the web dialog.
        assertEquals(DialogInterface.BUTTON_POSITIVE, calls.get(3));
    }

    /**
     * A minimal request: the URL and the main-frame flag vary, and the other getters return fixed
     * values.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A connect error whose description, refused, is the text the listener must receive.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        };
    }

    /** MainActivity.dispatchKeyEvent: back goes to the top SDK screen (Unity is told), else asks to finish. */
    @Test
    public void backKeyGoesToTheTopSdkScreenOrAsksToFinish() {
        // The dialog has no title. The listener records 0 for the back dismissal below, not a
        // button constant.
        PangSdkDialog.showMessageDialog(activity, null, "Body", "Yes", "No", listener);
        awaitTop(activity, MessageDialogFragment.class);
        // Both the down event and the up event are consumed, so the activity never sees this back
        // press.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        TestEnv.settle();
        assertEquals(List.of(0), calls);
        assertNull(top(activity));
        // Unity is informed through KeyEventResult(1).
        assertTrue(SdkTestSupport.unity("__SingletonGlobal__.KeyEventResult(1)"));

        // With no SDK screen left, the same back press opens the finish-game question instead.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        MessageDialogFragment ask = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(ask, R.string.dialog_finish_game_ask_msg), text(ask, R.id.message));
    }

    /** A screen that lets back through. */
    public static class PassesBack extends SdkFragment {
        @Override public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getActivity());
        }

        /**
         * Returning false declines the back press.
         */
        @Override public boolean handleBackPressed() { return false; }
    }

    /** Back is left to the activity when the top SDK screen declines it, or when the host's own fragment is on top. */
    @Test
    public void backIsLeftToTheActivityWhenNotTaken() {
        new PassesBack().show(activity);
        awaitTop(activity, PassesBack.class);
        // onBackPressed reports false when the top SDK screen declines the press.
        assertFalse(FragmentHelper.onBackPressed(activity));

        FragmentManager fm = activity.getFragmentManager();
        // A plain host fragment on the back stack now sits above the SDK screen, so
        // dispatchKeyEvent passes both back events on.
        fm.beginTransaction().add(new Fragment(), "host").addToBackStack("host").commit();
        fm.executePendingTransactions();
        assertFalse(FragmentHelper.dispatchKeyEvent(activity, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), true));
        assertFalse(FragmentHelper.dispatchKeyEvent(activity, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), true));
    }

    /** A spinner hidden at once stays hidden; a corner view without a radius and a wide close button draw right. */
    @Test
    public void progressAndDrawnViews() {
        FragmentContainerView container = FragmentContainerView.getOrCreate(activity);
        // Showing the spinner and hiding it at once, then settling, must leave every ProgressBar
        // child GONE.
        container.showProgress(-1);
        container.hideProgress();
        TestEnv.settle();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ProgressBar) assertEquals(View.GONE, container.getChildAt(i).getVisibility());
        }

        // A RoundCropView with no radius set only has to lay out and draw without throwing.
        RoundCropView corners = new RoundCropView(activity);
        container.addView(corners);
        corners.layout(0, 0, 10, 10);
        corners.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));

        List<float[]> lines = new ArrayList<>();
        // A Canvas that records each drawLine call as its start and end coordinates.
        Canvas canvas = new Canvas() {
            @Override public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(new float[] {startX, startY, stopX, stopY});
            }
        };
        CircleCloseButton close = new CircleCloseButton(activity);
        // The view is wider than it is tall, so the circle's size comes from the 40 height.
        close.layout(0, 0, 100, 40);
        close.draw(canvas);
        // the circle is 40 wide in the middle: x 30 to 70
        assertArrayEquals(new float[] {30, 0, 70, 40}, lines.get(lines.size() - 2), 0);
        // The last two lines drawn are the cross's diagonals, first top-left to bottom-right, then
        // top-right to bottom-left.
        assertArrayEquals(new float[] {70, 0, 30, 40}, lines.get(lines.size() - 1), 0);
    }

    /** cancelable false keeps a dialog on back; cancelableWhenPositive false keeps it on the positive button. */
    @Test
    public void notCancelableDialogsStayOpen() {
        // cancelable and cancelableWhenPositive are set as fields before show.
        MessageDialogFragment dialog = new MessageDialogFragment().setMessage("Stay").setPositiveText("Go");
        dialog.cancelable = false;
        dialog.cancelableWhenPositive = false;
        dialog.buttonListener = listener;
        dialog.show(activity);
        awaitTop(activity, MessageDialogFragment.class);
        // Neither back nor the positive button closes the dialog, yet the positive press is still
        // reported to the listener.
        FragmentHelper.onBackPressed(activity);
        click(dialog, R.id.buttonPositive);
        assertSame(dialog, top(activity));
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), calls);
    }
}
