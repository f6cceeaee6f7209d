/*
 * Runnable that calls MootSearchFragment.onSearchTextFocusChanged with the EditText captured at
 * creation, so the focus handling can run later as a posted task.
 */
package com.naver.plug.ui.search.moot;

import android.widget.EditText;

final class MootSearchTextRunnable implements Runnable {

    private final MootSearchFragment fragment;
    /**
     * Fixed at creation, so every run passes the same field.
     */
    private final EditText searchText;

    private MootSearchTextRunnable(MootSearchFragment fragment, EditText searchText) {
        this.fragment = fragment;
        this.searchText = searchText;
    }

    public static Runnable create(MootSearchFragment fragment, EditText searchText) {
        return new MootSearchTextRunnable(fragment, searchText);
    }

    @Override
    public void run() {
        fragment.onSearchTextFocusChanged(searchText);
    }
}
