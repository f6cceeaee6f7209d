/*
 * Checks how NoticeHandler chains its two notices on an initialised MainActivity. showNotice shows
 * the first notice as a message dialog, then the second (a web dialog for the url format), and
 * passes a code to the callback only after the last dialog is closed. An Exit notice puts a
 * finish-game button on the first dialog that ends the activity, so neither the second notice nor
 * the callback is reached. The one-element array lets the callback lambda record the code it gets.
 */
package com.dranoto.sdk.notice;

import static com.dranoto.sdk.SdkTestSupport.awaitTop;
import static com.dranoto.sdk.SdkTestSupport.click;
import static com.dranoto.sdk.SdkTestSupport.exits;
import static com.dranoto.sdk.SdkTestSupport.string;
import static com.dranoto.sdk.SdkTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.R;
import com.dranoto.sdk.SdkTestSupport;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.dialog.WebDialogFragment;
import com.dranoto.sdk.network.vo.GetGameInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notice rules init rests on: global notice first, then the game notice, and "Exit" ends the game. */
@RunWith(RobolectricTestRunner.class)
public class NoticeHandlerTest {
    /**
     * A singleton holder, so each test sets both notices before calling showNotice.
     */
    private final NoticeHandler notices = NoticeHandler.Holder.getInstance();
    private final Integer[] result = {null};
    private MainActivity activity;

    @Before
    public void setUp() {
        SdkTestSupport.reset();
        activity = SdkTestSupport.startInitialized();
    }

    /**
     * Sets only type, format and desc; the other fields stay at their defaults.
     */
    private static GetGameInformation.Data.NoticeObject notice(String type, String format, String desc) {
        GetGameInformation.Data.NoticeObject notice = new GetGameInformation.Data.NoticeObject();
        notice.type = type;
        notice.format = format;
        notice.desc = desc;
        return notice;
    }

    @Test
    public void firstNoticeThenSecondThenResult() {
        notices.setFirstNotice(notice("Confirm", "text", "Server notice"));
        // The url format makes the second notice a WebDialogFragment instead of a message dialog.
        notices.setSecondNotice(notice("Confirm", "url", "http://127.0.0.1:1/notice"));
        assertTrue(notices.showNotice(activity, code -> result[0] = code));

        MessageDialogFragment first = awaitTop(activity, MessageDialogFragment.class);
        assertEquals("Server notice", text(first, R.id.message));
        assertEquals(string(first, R.string.notices), text(first, R.id.title));
        click(first, R.id.buttonPositive);
        WebDialogFragment second = awaitTop(activity, WebDialogFragment.class);
        // The callback has not run while the second notice is still open.
        assertNull(result[0]);
        click(second, R.id.buttonPositive);
        // The positive button on the last notice passes -1.
        assertEquals(-1, (int) result[0]);
    }

    @Test
    public void exitNoticeFinishesTheGameInsteadOfGoingOn() {
        notices.setFirstNotice(notice("Exit", "text", "Closed for maintenance"));
        notices.setSecondNotice(notice("Confirm", "text", "Never shown"));
        notices.showNotice(activity, code -> result[0] = code);

        MessageDialogFragment exit = awaitTop(activity, MessageDialogFragment.class);
        assertEquals(string(exit, R.string.finish_game), text(exit, R.id.buttonPositive));
        // exits checks that the click ends the game; the activity is finishing and the callback
        // was never called.
        assertTrue(exits(() -> click(exit, R.id.buttonPositive)));
        assertTrue(activity.isFinishing());
        assertNull(result[0]);
    }
}
