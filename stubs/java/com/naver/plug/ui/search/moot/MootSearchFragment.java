// Stand-in for the cafe SDK's lounge (global community) board post search screen, built in code
// inside the home screen (its `fragment`). It creates the project's listeners
// (com.naver.plug.ui.search.moot) for its views and searches the stand-in's post store through
// BoardPostsLoader; the order follows the sort label the sort options write. Views carry tags:
// search_text, search_button, clear_button, filter, sort_option, status, results.
package com.naver.plug.ui.search.moot;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.HomeScreen;
import com.naver.glink.android.sdk.R;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.moot.api.response.MootResponses;
import com.naver.plug.moot.model.lounge.Board;
import com.naver.plug.moot.model.lounge.Post;
import com.naver.plug.moot.ui.board.BoardPostsLoader;
import com.naver.plug.moot.ui.board.BoardSelector;

public class MootSearchFragment {
    final HomeScreen fragment;
    Board board;
    String keyword = "";

    private final LinearLayout view;
    private final EditText searchText;
    private final TextView filter;
    private final TextView sortOption;
    private final TextView status;
    private final ArrayAdapter<Post> adapter;

    public MootSearchFragment(HomeScreen fragment) {
        this.fragment = fragment;
        Activity context = fragment.activity;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        LinearLayout searchBar = new LinearLayout(context);
        view.addView(searchBar);
        searchText = new EditText(context);
        searchText.setTag("search_text");
        searchText.setSingleLine();
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setOnEditorActionListener(MootEditorActionListener.create(this));
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.post(MootSearchTextRunnable.create(MootSearchFragment.this, searchText));
            }
        });
        searchBar.addView(searchText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        searchBar.addView(button(context, "Search", "search_button", MootSearchClickListener.create(this)));
        searchBar.addView(button(context, "Clear", "clear_button", MootClickListener.create(this)));
        LinearLayout options = new LinearLayout(context);
        view.addView(options);
        filter = button(context, "All boards", "filter", MootFilterClickListener.create(this));
        options.addView(filter);
        sortOption = button(context, fragment.getLocalizedString(R.string.search_recent), "sort_option", null);
        sortOption.setOnClickListener(new MootSortOptionListener(this, sortOption));
        options.addView(sortOption);
        status = new TextView(context);
        status.setTag("status");
        view.addView(status);
        ListView results = new ListView(context);
        results.setTag("results");
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        results.setAdapter(adapter);
        view.addView(results, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private static Button button(Context context, String text, String tag, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(listener);
        return button;
    }

    public View getView() {
        return view;
    }

    void onSearchClick(View view) {
        keyword = searchText.getText().toString().trim();
        search(board);
    }

    boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
        onSearchClick(view);
        return true;
    }

    void onClearClick(View view) {
        searchText.setText("");
        keyword = "";
    }

    void onFilterClick(View view) {
        new BoardSelector(fragment, MootBoardSelectListener.create(this)).show();
    }

    void onBoardSelected(Board board) {
        filter.setText(board == null ? "All boards" : board.boardName);
        search(board);
    }

    /** The keyboard shows while the search field has focus. */
    void onSearchTextFocusChanged(EditText searchText) {
        InputMethodManager imm = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (searchText.hasFocus()) imm.showSoftInput(searchText, 0);
        else imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    /** Searches the board (null: all boards) for the kept keyword, in the order the sort label names. */
    void search(Board board) {
        this.board = board;
        boolean byAccuracy = fragment.getLocalizedString(R.string.search_correct).contentEquals(sortOption.getText());
        BoardPostsLoader.load(board, keyword, byAccuracy, MootResponseCallback.create(this));
    }

    void onResponseSearch(MootResponses.MootBoardPostsResponse response, PlugError error) {
        adapter.clear();
        if (error != null) {
            status.setText(error.errorMessage);
            return;
        }
        adapter.addAll(response.posts);
        status.setText(response.posts.size() + " posts");
    }
}
