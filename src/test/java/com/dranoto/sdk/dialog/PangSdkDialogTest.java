package com.dranoto.sdk.dialog;

import static com.dranoto.sdk.SdkTestSupport.awaitTop;
import static com.dranoto.sdk.SdkTestSupport.click;
import static com.dranoto.sdk.SdkTestSupport.exits;
import static com.dranoto.sdk.SdkTestSupport.string;
import static com.dranoto.sdk.SdkTestSupport.text;
import static com.dranoto.sdk.SdkTestSupport.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.TestEnv;
import com.dranoto.sdk.fragment.FragmentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Issue 4, job 5: the public dialog calls, back-key handling of SDK screens, and OnSdkUICallback. */
@RunWith(RobolectricTestRunner.class)
public class PangSdkDialogTest {
    private final List<Object> calls = new ArrayList<>();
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
        activity.getFragmentManager().addOnBackStackChangedListener(new FragmentHelper.OnSdkUICallback(activity) {
            @Override public void onShow() { calls.add("show"); }
            @Override public void onHide() { calls.add("hide"); }
        });
        PangSdkDialog.showMessageDialog(activity, "Title", "Body", "Yes", "No", listener);
        MessageDialogFragment dialog = awaitTop(activity, MessageDialogFragment.class);
        assertEquals("Title", text(dialog, R.id.title));
        assertEquals("Body", text(dialog, R.id.message));
        click(dialog, R.id.buttonNegative);

        PangSdkDialog.showMessageDialog(activity, R.string.notices, R.string.dialog_finish_game_ask_msg, android.R.string.ok, 0, listener);
        dialog = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(dialog, R.string.notices), text(dialog, R.id.title));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.buttonNegative).getVisibility());
        click(dialog, R.id.buttonPositive);
        assertEquals(List.of("show", DialogInterface.BUTTON_NEGATIVE, "hide", "show", DialogInterface.BUTTON_POSITIVE, "hide"), calls);
    }

    @Test
    public void webAndNetworkErrorDialogs() {
        PangSdkDialog.showWebDialog(activity, "http://127.0.0.1:1/page", new OnWebDialogListener() {
            @Override public void onCreateWebView(WebView webView) { calls.add("created"); }
            @Override public void onPageFinished(String url) { }
            @Override public void onReceivedError(String url, int errorCode, String description) { }
            @Override public void onDismiss(DialogInterface dialog) { calls.add("dismissed"); }
        });
        WebDialogFragment page = awaitTop(activity, WebDialogFragment.class);
        WebView webView = (WebView) ((ViewGroup) page.getView()).getChildAt(0);
        assertEquals("http://127.0.0.1:1/page", shadowOf(webView).getLastLoadedUrl());
        FragmentHelper.onBackPressed(activity);
        TestEnv.settle();
        assertEquals(List.of("created", "dismissed"), calls);

        PangSdkDialog.showNetworkErrorDialog(activity, listener);
        MessageDialogFragment error = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(error, R.string.dialog_network_error_msg), text(error, R.id.message));
        click(error, R.id.buttonPositive);
        PangSdkDialog.showNetworkErrorFinishDialog(activity);
        MessageDialogFragment finish = awaitTop(activity, MessageDialogFragment.class);
        assertTrue(exits(() -> click(finish, R.id.buttonPositive)));
        assertEquals(DialogInterface.BUTTON_POSITIVE, calls.get(2));
    }

    /** MainActivity.dispatchKeyEvent: back goes to the top SDK screen (Unity is told), else asks to finish. */
    @Test
    public void backKeyGoesToTheTopSdkScreenOrAsksToFinish() {
        PangSdkDialog.showMessageDialog(activity, null, "Body", "Yes", "No", listener);
        awaitTop(activity, MessageDialogFragment.class);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        TestEnv.settle();
        assertEquals(List.of(0), calls);
        assertNull(top(activity));
        assertTrue(SdkTestSupport.unity("__SingletonGlobal__.KeyEventResult(1)"));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        MessageDialogFragment ask = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(ask, R.string.dialog_finish_game_ask_msg), text(ask, R.id.message));
    }

    /** cancelable false keeps a dialog on back; cancelableWhenPositive false keeps it on the positive button. */
    @Test
    public void notCancelableDialogsStayOpen() {
        MessageDialogFragment dialog = new MessageDialogFragment().setMessage("Stay").setPositiveText("Go");
        dialog.cancelable = false;
        dialog.cancelableWhenPositive = false;
        dialog.buttonListener = listener;
        dialog.show(activity);
        awaitTop(activity, MessageDialogFragment.class);
        FragmentHelper.onBackPressed(activity);
        click(dialog, R.id.buttonPositive);
        assertSame(dialog, top(activity));
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), calls);
    }
}
