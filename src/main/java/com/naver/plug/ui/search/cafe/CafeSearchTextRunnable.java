/*
 * Runnable that calls CafeSearchFragment.onSearchTextFocusChanged with the EditText captured at
 * creation, so the focus handling can run later as a posted task.
 */
package com.naver.plug.ui.search.cafe;

import android.widget.EditText;

final class CafeSearchTextRunnable implements Runnable {

    private final CafeSearchFragment fragment;
    /**
     * Fixed at creation, so every run passes the same field.
     */
    private final EditText searchText;

    private CafeSearchTextRunnable(CafeSearchFragment fragment, EditText searchText) {
        this.fragment = fragment;
        this.searchText = searchText;
    }

    public static Runnable create(CafeSearchFragment fragment, EditText searchText) {
        return new CafeSearchTextRunnable(fragment, searchText);
    }

    @Override
    public void run() {
        fragment.onSearchTextFocusChanged(searchText);
    }
}
