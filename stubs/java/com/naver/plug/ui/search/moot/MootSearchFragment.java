// Stand-in for the cafe SDK's lounge (global community) board post search screen, built in code
// inside the home screen (its `fragment`). It creates the project's listeners
// (com.naver.plug.ui.search.moot) for its views and searches the stand-in's post store through
// BoardPostsLoader; the order follows the sort label the sort options write. Its views are the
// home screen's SearchViews.
package com.naver.plug.ui.search.moot;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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

    private final HomeScreen.SearchViews views;
    private final ArrayAdapter<Post> adapter;

    public MootSearchFragment(HomeScreen fragment) {
        this.fragment = fragment;
        adapter = new ArrayAdapter<>(fragment.activity, android.R.layout.simple_list_item_1);
        views = new HomeScreen.SearchViews(fragment, "All boards", adapter);
        views.searchText.setOnEditorActionListener(MootEditorActionListener.create(this));
        views.searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.post(MootSearchTextRunnable.create(MootSearchFragment.this, views.searchText));
            }
        });
        views.searchButton.setOnClickListener(MootSearchClickListener.create(this));
        views.clearButton.setOnClickListener(MootClearClickListener.create(this));
        views.filter.setOnClickListener(MootFilterClickListener.create(this));
        views.sortOption.setOnClickListener(new MootSortOptionListener(this, views.sortOption));
    }

    public View getView() {
        return views.view;
    }

    void onSearchClick(View view) {
        keyword = views.searchText.getText().toString().trim();
        search(board);
    }

    boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
        onSearchClick(view);
        return true;
    }

    void onClearClick(View view) {
        views.searchText.setText("");
        keyword = "";
    }

    void onFilterClick(View view) {
        new BoardSelector(fragment, MootBoardSelectListener.create(this)).show();
    }

    void onBoardSelected(Board board) {
        views.filter.setText(board == null ? "All boards" : board.boardName);
        search(board);
    }

    /** The keyboard shows while the search field has focus. */
    void onSearchTextFocusChanged(EditText searchText) {
        HomeScreen.SearchViews.showKeyboardWhileFocused(searchText);
    }

    /** Searches the board (null: all boards) for the kept keyword, in the order the sort label names. */
    void search(Board board) {
        this.board = board;
        boolean byAccuracy = fragment.getLocalizedString(R.string.search_correct).contentEquals(views.sortOption.getText());
        BoardPostsLoader.load(board, keyword, byAccuracy, MootResponseCallback.create(this));
    }

    void onResponseSearch(MootResponses.MootBoardPostsResponse response, PlugError error) {
        adapter.clear();
        if (error != null) {
            views.status.setText(error.errorMessage);
            return;
        }
        adapter.addAll(response.posts);
        views.status.setText(response.posts.size() + " posts");
    }
}
