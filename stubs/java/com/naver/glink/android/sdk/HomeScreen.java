// Stand-in for the cafe SDK's home screen, built in code: a title naming the cafe and community it
// was started for (with the channel), a search button for each of them that opens its search
// screen (CafeSearchFragment, MootSearchFragment) below, and a close button (Glink.stop). The
// search screens get it as their `fragment`: strings and option dialogs; both build their views as
// SearchViews.
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.plug.ui.search.cafe.CafeSearchFragment;
import com.naver.plug.ui.search.moot.MootSearchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public final class HomeScreen {
    /** Tags of the home's views: the screen, its title, buttons and the page the search screen shows in. */
    public static final String TAG = "glink_home", TITLE = "glink_title", CAFE_SEARCH = "cafe_search",
            LOUNGE_SEARCH = "lounge_search", CLOSE = "glink_close", PAGE = "glink_page";

    public final Activity activity;
    final View view;
    private final TextView title;
    private final FrameLayout page;

    HomeScreen(final Activity activity) {
        this.activity = activity;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);
        root.setTag(TAG);
        view = root;
        title = new TextView(activity);
        title.setTextColor(Color.BLACK);
        title.setTag(TITLE);
        root.addView(title);
        LinearLayout buttons = new LinearLayout(activity);
        root.addView(buttons);
        page = new FrameLayout(activity);
        page.setTag(PAGE);
        root.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (Glink.cafeId != 0) {
            addButton(buttons, "Cafe search", CAFE_SEARCH, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(new CafeSearchFragment(HomeScreen.this).getView());
                }
            });
        }
        if (Glink.communityNo != 0) {
            addButton(buttons, "Lounge search", LOUNGE_SEARCH, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(new MootSearchFragment(HomeScreen.this).getView());
                }
            });
        }
        addButton(buttons, "Close", CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Glink.stop(activity);
            }
        });
        showTitle();
    }

    void showTitle() {
        List<String> parts = new ArrayList<>();
        if (Glink.cafeId != 0) parts.add("Naver Cafe #" + Glink.cafeId);
        if (Glink.communityNo != 0) parts.add("Lounge #" + Glink.communityNo + " (channel " + Glink.channelCode + ")");
        title.setText(String.join(" / ", parts));
    }

    private Button addButton(LinearLayout bar, String text, String tag, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(listener);
        bar.addView(button);
        return button;
    }

    private void showPage(View view) {
        page.removeAllViews();
        page.addView(view);
    }

    public String getLocalizedString(int resId) {
        return activity.getString(resId);
    }

    /** A list dialog of the labels; choosing one runs its action. */
    public void showOptionsDialog(String title, final List<Pair<String, Runnable>> options) {
        CharSequence[] labels = new CharSequence[options.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = options.get(i).first;
        new AlertDialog.Builder(activity).setTitle(title).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                options.get(which).second.run();
            }
        }).show();
    }

    /** An option dialog of allLabel and the items' labels; the choice (null for all) goes to choose. */
    public <T> void showChoices(String title, String allLabel, List<T> items, Function<T, String> label, Consumer<T> choose) {
        List<Pair<String, Runnable>> options = new ArrayList<>();
        options.add(new Pair<>(allLabel, () -> choose.accept(null)));
        for (T item : items) options.add(new Pair<>(label.apply(item), () -> choose.accept(item)));
        showOptionsDialog(title, options);
    }

    /**
     * The views of a search screen, without listeners (each screen sets its own): a search field
     * with search and clear buttons, a filter and a sort option, a status line and the result list.
     * Their tags: search_text, search_button, clear_button, filter, sort_option, status, results.
     */
    public static final class SearchViews {
        public final LinearLayout view;
        public final EditText searchText;
        public final Button searchButton, clearButton, filter, sortOption;
        public final TextView status;
        public final ListView results;

        public SearchViews(HomeScreen home, String allLabel, ListAdapter adapter) {
            Activity context = home.activity;
            view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            LinearLayout searchBar = new LinearLayout(context);
            view.addView(searchBar);
            searchText = new EditText(context);
            searchText.setTag("search_text");
            searchText.setSingleLine();
            searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchBar.addView(searchText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            searchButton = home.addButton(searchBar, "Search", "search_button", null);
            clearButton = home.addButton(searchBar, "Clear", "clear_button", null);
            LinearLayout options = new LinearLayout(context);
            view.addView(options);
            filter = home.addButton(options, allLabel, "filter", null);
            sortOption = home.addButton(options, home.getLocalizedString(R.string.search_recent), "sort_option", null);
            status = new TextView(context);
            status.setTag("status");
            view.addView(status);
            results = new ListView(context);
            results.setTag("results");
            results.setAdapter(adapter);
            view.addView(results, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }

        /** The keyboard shows while the search field has focus. */
        public static void showKeyboardWhileFocused(EditText searchText) {
            InputMethodManager imm = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (searchText.hasFocus()) imm.showSoftInput(searchText, 0);
            else imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    }
}
