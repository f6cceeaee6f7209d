/*
 * Robolectric tests of the cafe article search screen, opened as HomeScreen.CAFE_SEARCH through
 * the shared NaverCafeTest.SearchScreen base, which supplies the activity, the keyword field and
 * clicks by view name. One test searches a keyword and checks that each sort and filter choice
 * runs the search again with the kept keyword, reordering or narrowing the titles. It then checks
 * that a cleared keyword gives no results and a prompt. The other test checks that only the
 * keyboard's search action starts a search.
 */
package com.naver.plug.ui.search.cafe;

import static com.dranoto.sdk.NaverCafeTest.choose;
import static com.dranoto.sdk.NaverCafeTest.results;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import com.dranoto.sdk.NaverCafeTest;
import com.naver.glink.android.sdk.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/** The cafe article search screen through the project's listeners. */
@RunWith(RobolectricTestRunner.class)
public class CafeSearchTest extends NaverCafeTest.SearchScreen {
    public CafeSearchTest() {
        super(HomeScreen.CAFE_SEARCH);
    }

    @Test
    public void searchListsMatchingArticlesBySortAndMenuAndClearEmptiesKeyword() {
        field().setText("event");
        click("search_button");
        // The four titles come in "Recent" order, and matching ignores case: "Event boss guide"
        // matches "event".
        assertEquals(asList("Patch notes talk", "Best guild for the event?", "Event boss guide", "Summer event schedule"), results(activity));
        click("sort_option");
        // choose(1) picks the second entry of the open list, "Relevance", which reorders the same
        // four titles.
        choose(1);
        assertEquals("Relevance", NaverCafeTest.text(activity, "sort_option"));
        assertEquals(asList("Event boss guide", "Summer event schedule", "Patch notes talk", "Best guild for the event?"), results(activity));
        click("filter");
        // The second filter entry keeps one article; sort and filter apply together until both are
        // set back to their first entries below.
        choose(1);
        assertEquals(asList("Summer event schedule"), results(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click("sort_option");
        choose(0);
        assertEquals("Recent", NaverCafeTest.text(activity, "sort_option"));
        click("filter");
        choose(0);
        // Back at "Recent" and the first filter, the first order returns.
        assertEquals(asList("Patch notes talk", "Best guild for the event?", "Event boss guide", "Summer event schedule"), results(activity));

        click("clear_button");
        assertEquals("", field().getText().toString());
        click("filter");
        // A filter change with an empty keyword searches nothing and shows the prompt instead of
        // results.
        choose(3);
        assertEquals(Collections.emptyList(), results(activity));
        assertEquals("Enter a search word.", NaverCafeTest.text(activity, "status"));
    }

    /** Only the search action of the keyboard searches. */
    @Test
    public void editorSearchActionSearchesOtherActionsDoNot() {
        field().setText("maintenance");
        // IME_ACTION_DONE leaves the results empty after the looper runs; IME_ACTION_SEARCH with
        // the same keyword lists the one match.
        field().onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), results(activity));
        field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("Server maintenance"), results(activity));
    }
}
