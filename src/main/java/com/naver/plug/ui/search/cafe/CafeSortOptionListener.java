/*
 * Click handler for the cafe search sort label. A throttled click opens an options dialog with a
 * recent entry and an accuracy entry, each backed by a runnable that calls back into this
 * listener. sortByRecent and sortByAccuracy relabel the view, store the chosen order on the
 * fragment and run a new search with the fragment's current keyword.
 */
package com.naver.plug.ui.search.cafe;

import android.support.v4.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter;
import com.naver.plug.cafe.util.ThrottledClickListener;

import java.util.ArrayList;
import java.util.List;

class CafeSortOptionListener extends ThrottledClickListener {
    final CafeSearchFragment searchFragment;
    final TextView sortOption;

    CafeSortOptionListener(CafeSearchFragment searchFragment, TextView sortOption) {
        this.searchFragment = searchFragment;
        this.sortOption = sortOption;
    }

    @Override
    public void onThrottledClick(View view) {
        // List order is display order, recent first and accuracy second; both runnables target the
        // sortOption label, not the clicked view.
        List<Pair<String, Runnable>> sortOptions = new ArrayList<>();
        sortOptions.add(new Pair<>(searchFragment.fragment.getLocalizedString(R.string.search_recent), CafeSortRecentRunnable.create(this, sortOption)));
        sortOptions.add(new Pair<>(searchFragment.fragment.getLocalizedString(R.string.search_correct), CafeSortCorrectRunnable.create(this, sortOption)));
        // The dialog title is the literal "Sort", while the entries use localized strings.
        searchFragment.fragment.showOptionsDialog("Sort", sortOptions);
    }

    void sortByRecent(TextView view) {
        view.setText(searchFragment.fragment.getLocalizedString(R.string.search_recent));
        // Stored on the fragment before searching, so the fragment's sortBy and the order passed
        // to search are the same value.
        searchFragment.sortBy = ArticlesAdapter.SORT_BY.NEWEST;
        searchFragment.search(searchFragment.keyword, searchFragment.sortBy);
    }

    void sortByAccuracy(TextView view) {
        view.setText(searchFragment.fragment.getLocalizedString(R.string.search_correct));
        // Same sequence as sortByRecent, but with the accuracy label and SORT_BY.ACC.
        searchFragment.sortBy = ArticlesAdapter.SORT_BY.ACC;
        searchFragment.search(searchFragment.keyword, searchFragment.sortBy);
    }
}
