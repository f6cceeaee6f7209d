// Stand-in for the cafe SDK's article search screen, built in code inside the home screen (its
// `fragment`). It creates the project's listeners (com.naver.plug.ui.search.cafe) for its views and
// searches the stand-in's article store through ArticlesAdapter.search. Views carry tags: search_text,
// search_button, clear_button, filter, sort_option, status, results.
package com.naver.plug.ui.search.cafe;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.glink.android.sdk.HomeScreen;
import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.model.Menu;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter;
import com.naver.plug.cafe.ui.articles.MenuSelector;
import com.naver.plug.core.api.PlugError;

public class CafeSearchFragment {
    final HomeScreen fragment;
    String keyword = "";
    ArticlesAdapter.SORT_BY sortBy = ArticlesAdapter.SORT_BY.NEWEST;
    Menu menu;

    private final LinearLayout view;
    private final EditText searchText;
    private final TextView filter;
    private final TextView status;
    private final ListView results;
    private final ArticlesAdapter adapter;

    public CafeSearchFragment(HomeScreen fragment) {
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
        searchText.setOnEditorActionListener(CafeEditorActionListener.create(this));
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.post(CafeSearchTextRunnable.create(CafeSearchFragment.this, searchText));
            }
        });
        searchBar.addView(searchText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        searchBar.addView(button(context, "Search", "search_button", CafeSearchClickListener.create(this)));
        searchBar.addView(button(context, "Clear", "clear_button", CafeClearClickListener.create(this)));
        LinearLayout options = new LinearLayout(context);
        view.addView(options);
        filter = button(context, "All menus", "filter", CafeFilterClickListener.create(this));
        options.addView(filter);
        TextView sortOption = button(context, fragment.getLocalizedString(R.string.search_recent), "sort_option", null);
        sortOption.setOnClickListener(new CafeSortOptionListener(this, sortOption));
        options.addView(sortOption);
        status = new TextView(context);
        status.setTag("status");
        view.addView(status);
        results = new ListView(context);
        results.setTag("results");
        adapter = new ArticlesAdapter(context);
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
        search(searchText.getText().toString().trim(), sortBy);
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
        new MenuSelector(fragment, CafeMenuSelectListener.create(this)).show();
    }

    void onMenuSelected(Menu menu) {
        this.menu = menu;
        filter.setText(menu == null ? "All menus" : menu.menuName);
        search(keyword, sortBy);
    }

    /** The keyboard shows while the search field has focus. */
    void onSearchTextFocusChanged(EditText searchText) {
        InputMethodManager imm = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (searchText.hasFocus()) imm.showSoftInput(searchText, 0);
        else imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

    /** Keeps the query and loads its first page once the list is ready. */
    void search(String keyword, ArticlesAdapter.SORT_BY sortBy) {
        this.keyword = keyword;
        this.sortBy = sortBy;
        results.post(CafeLoadRunnable.create(this));
    }

    void reloadListPage() {
        ArticlesAdapter.search(keyword, menu, sortBy, 0, CafeArticlesCallback.create(this));
    }

    void onResponseSearch(int nextPageStartIndex, Responses.ArticlesResponse response, PlugError error) {
        adapter.clear();
        if (error != null) {
            status.setText(error.errorMessage);
            return;
        }
        adapter.addAll(response.articles);
        status.setText(response.totalCount + " articles");
    }
}
