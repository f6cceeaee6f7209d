/*
 * Robolectric test of the lounge post search screen (HomeScreen.LOUNGE_SEARCH), driven through
 * NaverCafeTest.SearchScreen like the cafe search test. A keyword searched from the keyboard lists
 * posts, sort and board choices reorder or narrow them, and an empty keyword lists nothing and
 * prompts for a word.
 */
package com.naver.plug.ui.search.moot;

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

/** The lounge board post search screen through the project's listeners. */
@RunWith(RobolectricTestRunner.class)
public class MootSearchTest extends NaverCafeTest.SearchScreen {
    public MootSearchTest() {
        super(HomeScreen.LOUNGE_SEARCH);
    }

    @Test
    public void searchListsMatchingPostsBySortAndBoardAndClearEmptiesKeyword() {
        field().setText("raid");
        field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        // "raid" matches three posts in "Recent" order, one of them a title with the word twice.
        assertEquals(asList("Raid party wanted", "Raid tips: raid boss phases", "Raid season opens"), results(activity));
        click("sort_option");
        choose(1);
        // The second sort entry reorders the same three posts; the second board entry below keeps
        // one.
        assertEquals(asList("Raid tips: raid boss phases", "Raid season opens", "Raid party wanted"), results(activity));
        click("filter");
        choose(1);
        assertEquals(asList("Raid season opens"), results(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click("sort_option");
        choose(0);
        click("filter");
        choose(0);
        // With both choices back at their first entries, the first order returns.
        assertEquals(asList("Raid party wanted", "Raid tips: raid boss phases", "Raid season opens"), results(activity));

        click("clear_button");
        assertEquals("", field().getText().toString());
        // With the keyword cleared, the search button lists nothing and shows the prompt.
        click("search_button");
        assertEquals(Collections.emptyList(), results(activity));
        assertEquals("Enter a search word.", NaverCafeTest.text(activity, "status"));
    }
}
