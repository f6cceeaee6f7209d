/*
 * Runnable behind the accuracy entry of the sort dialog built by CafeSortOptionListener; each run
 * calls sortByAccuracy with the label view captured at creation, which relabels it and reruns the
 * search.
 */
package com.naver.plug.ui.search.cafe;

import android.widget.TextView;

final class CafeSortCorrectRunnable implements Runnable {

    private final CafeSortOptionListener sortOption;
    private final TextView view;

    private CafeSortCorrectRunnable(CafeSortOptionListener sortOption, TextView view) {
        this.sortOption = sortOption;
        this.view = view;
    }

    public static Runnable create(CafeSortOptionListener sortOption, TextView view) {
        return new CafeSortCorrectRunnable(sortOption, view);
    }

    @Override
    public void run() {
        sortOption.sortByAccuracy(view);
    }
}
