package com.dranoto.sdk.dialog;

import static com.dranoto.sdk.SdkTestSupport.awaitTop;
import static com.dranoto.sdk.SdkTestSupport.click;
import static com.dranoto.sdk.SdkTestSupport.exits;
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
import android.webkit.WebView;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.TestEnv;
import com.dranoto.sdk.fragment.FragmentHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Issue 4, job 5: the public dialog calls, back-key handling for SDK screens, and OnSdkUICallback. */
@RunWith(RobolectricTestRunner.class)
public class PangSdkDialogTest {
    private final List<Integer> buttons = new ArrayList<>();
    private final DialogInterface.OnClickListener listener = (dialog, which) -> buttons.add(which);
    private MainActivity activity;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        activity = SdkTestSupport.startInitialized();
    }

    @After
    public void tearDown() {
        SdkTestSupport.forgetInit();
    }

    @Test
    public void messageDialogsByTextAndByResource() {
        PangSdkDialog.showMessageDialog(activity, "Title", "Body", "Yes", "No", listener);
        MessageDialogFragment dialog = awaitTop(activity, MessageDialogFragment.class);
        assertEquals("Title", text(dialog, R.id.title));
        assertEquals("Body", text(dialog, R.id.message));
        assertEquals("Yes", text(dialog, R.id.buttonPositive));
        click(dialog, R.id.buttonNegative);
        assertNull(top(activity));

        PangSdkDialog.showMessageDialog(activity, R.string.notices, R.string.dialog_finish_game_ask_msg, android.R.string.ok, 0, listener);
        dialog = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(activity.getString(R.string.notices), text(dialog, R.id.title));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.buttonNegative).getVisibility());
        click(dialog, R.id.buttonPositive);
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE), buttons);
    }

    @Test
    public void webAndNetworkErrorDialogs() {
        List<String> web = new ArrayList<>();
        PangSdkDialog.showWebDialog(activity, "http://127.0.0.1:1/page", new OnWebDialogListener() {
            @Override public void onCreateWebView(WebView webView) { web.add("created"); }
            @Override public void onPageFinished(String url) { }
            @Override public void onReceivedError(String url, int errorCode, String description) { }
            @Override public void onDismiss(DialogInterface dialog) { web.add("dismissed"); }
        });
        WebDialogFragment page = awaitTop(activity, WebDialogFragment.class);
        WebView webView = (WebView) ((android.view.ViewGroup) page.getView()).getChildAt(0);
        assertEquals("http://127.0.0.1:1/page", shadowOf(webView).getLastLoadedUrl());
        page.handleBackPressed();
        TestEnv.settle();
        assertEquals(List.of("created", "dismissed"), web);

        PangSdkDialog.showNetworkErrorDialog(activity, listener);
        MessageDialogFragment error = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(activity.getString(R.string.dialog_network_error_msg), text(error, R.id.message));
        click(error, R.id.buttonPositive);
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), buttons);

        PangSdkDialog.showNetworkErrorFinishDialog(activity);
        MessageDialogFragment finish = awaitTop(activity, MessageDialogFragment.class);
        assertTrue(exits(() -> click(finish, R.id.buttonPositive)));
    }

    /** MainActivity.dispatchKeyEvent: back goes to the top SDK screen (Unity is told), or asks to finish. */
    @Test
    public void backKeyGoesToTheTopSdkScreenOrAsksToFinish() {
        PangSdkDialog.showMessageDialog(activity, null, "Body", "Yes", "No", listener);
        awaitTop(activity, MessageDialogFragment.class);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        TestEnv.settle();
        assertEquals(List.of(0), buttons);
        assertNull(top(activity));
        assertTrue(SdkTestSupport.unity("__SingletonGlobal__.KeyEventResult(1)"));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        MessageDialogFragment ask = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(activity.getString(R.string.dialog_finish_game_ask_msg), text(ask, R.id.message));
    }

    /** cancelable false keeps the dialog on back; cancelableWhenPositive false keeps it on the positive button. */
    @Test
    public void notCancelableDialogsStayOpen() {
        MessageDialogFragment dialog = new MessageDialogFragment().setMessage("Stay").setPositiveText("Go");
        dialog.cancelable = false;
        dialog.cancelableWhenPositive = false;
        dialog.buttonListener = listener;
        dialog.show(activity);
        awaitTop(activity, MessageDialogFragment.class);
        assertTrue(FragmentHelper.onBackPressed(activity));
        click(dialog, R.id.buttonPositive);
        assertSame(dialog, top(activity));
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), buttons);
    }

    @Test
    public void onSdkUiCallbackFollowsSdkScreens() {
        List<String> calls = new ArrayList<>();
        activity.getFragmentManager().addOnBackStackChangedListener(new FragmentHelper.OnSdkUICallback(activity) {
            @Override public void onShow() { calls.add("show"); }
            @Override public void onHide() { calls.add("hide"); }
        });
        PangSdkDialog.showMessageDialog(activity, null, "Body", null, null, null);
        MessageDialogFragment dialog = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(List.of("show"), calls);
        click(dialog, R.id.buttonPositive);
        assertEquals(List.of("show", "hide"), calls);
    }
}
