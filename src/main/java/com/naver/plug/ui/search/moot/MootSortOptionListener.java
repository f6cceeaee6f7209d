/*
 * Click handler for the board search sort label. A throttled click opens an options dialog listing
 * a recent entry and then an accuracy entry, each backed by a runnable that calls back into this
 * listener. Either choice sets the label text and reruns the search on the fragment's current
 * board.
 */
package com.naver.plug.ui.search.moot;

import android.support.v4.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.naver.glink.android.sdk.R;
import com.naver.plug.cafe.util.ThrottledClickListener;

import java.util.ArrayList;
import java.util.List;

class MootSortOptionListener extends ThrottledClickListener {
    final MootSearchFragment searchFragment;
    final TextView sortOption;

    MootSortOptionListener(MootSearchFragment searchFragment, TextView sortOption) {
        this.searchFragment = searchFragment;
        this.sortOption = sortOption;
    }

    @Override
    public void onThrottledClick(View view) {
        List<Pair<String, Runnable>> sortOptions = new ArrayList<>();
        sortOptions.add(new Pair<>(searchFragment.fragment.getLocalizedString(R.string.search_recent), MootSortRecentRunnable.create(this, sortOption)));
        sortOptions.add(new Pair<>(searchFragment.fragment.getLocalizedString(R.string.search_correct), MootSortCorrectRunnable.create(this, sortOption)));
        // The dialog title is the literal "Sort", while the entries use localized strings.
        searchFragment.fragment.showOptionsDialog("Sort", sortOptions);
    }

    /**
     * Unlike the cafe listener, no order is stored on the fragment or passed to search: only the
     * label text differs between the two methods, and both issue the same search call on the
     * current board.
     */
    void sortByRecent(TextView view) {
        view.setText(searchFragment.fragment.getLocalizedString(R.string.search_recent));
        searchFragment.search(searchFragment.board);
    }

    void sortByAccuracy(TextView view) {
        view.setText(searchFragment.fragment.getLocalizedString(R.string.search_correct));
        searchFragment.search(searchFragment.board);
    }
}
