// Stand-in for the cafe SDK's article search screen, built in code inside the home screen (its
// `fragment`). It creates the project's listeners (com.naver.plug.ui.search.cafe) for its views and
// searches the stand-in's article store through ArticlesAdapter.search. Its views are the home
// screen's SearchViews.
package com.naver.plug.ui.search.cafe;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.naver.glink.android.sdk.HomeScreen;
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

    private final HomeScreen.SearchViews views;
    private final ArticlesAdapter adapter;

    public CafeSearchFragment(HomeScreen fragment) {
        this.fragment = fragment;
        adapter = new ArticlesAdapter(fragment.activity);
        views = new HomeScreen.SearchViews(fragment, "All menus", adapter);
        views.searchText.setOnEditorActionListener(CafeEditorActionListener.create(this));
        views.searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.post(CafeSearchTextRunnable.create(CafeSearchFragment.this, views.searchText));
            }
        });
        views.searchButton.setOnClickListener(CafeSearchClickListener.create(this));
        views.clearButton.setOnClickListener(CafeClearClickListener.create(this));
        views.filter.setOnClickListener(CafeFilterClickListener.create(this));
        views.sortOption.setOnClickListener(new CafeSortOptionListener(this, views.sortOption));
    }

    public View getView() {
        return views.view;
    }

    void onSearchClick(View view) {
        search(views.searchText.getText().toString().trim(), sortBy);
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
        new MenuSelector(fragment, CafeMenuSelectListener.create(this)).show();
    }

    void onMenuSelected(Menu menu) {
        this.menu = menu;
        views.filter.setText(menu == null ? "All menus" : menu.menuName);
        search(keyword, sortBy);
    }

    /** The keyboard shows while the search field has focus. */
    void onSearchTextFocusChanged(EditText searchText) {
        HomeScreen.SearchViews.showKeyboardWhileFocused(searchText);
    }

    /** Keeps the query and loads its first page once the list is ready. */
    void search(String keyword, ArticlesAdapter.SORT_BY sortBy) {
        this.keyword = keyword;
        this.sortBy = sortBy;
        views.results.post(CafeLoadRunnable.create(this));
    }

    void reloadListPage() {
        ArticlesAdapter.search(keyword, menu, sortBy, 0, CafeArticlesCallback.create(this));
    }

    void onResponseSearch(int nextPageStartIndex, Responses.ArticlesResponse response, PlugError error) {
        adapter.clear();
        if (error != null) {
            views.status.setText(error.errorMessage);
            return;
        }
        adapter.addAll(response.articles);
        views.status.setText(response.totalCount + " articles");
    }
}
