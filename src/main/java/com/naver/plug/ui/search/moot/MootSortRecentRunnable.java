/*
 * A Runnable for the sort dialog. When run, it asks the moot sort listener to sort newest first
 * and passes along the label view captured at creation. create returns it typed only as a
 * Runnable.
 */
package com.naver.plug.ui.search.moot;

import android.widget.TextView;

/**
 * Sort dialog action for the newest-first option, bound to the sort label view it updates.
 */
final class MootSortRecentRunnable implements Runnable {

    private final MootSortOptionListener sortOption;
    private final TextView view;

    private MootSortRecentRunnable(MootSortOptionListener sortOption, TextView view) {
        this.sortOption = sortOption;
        this.view = view;
    }

    /**
     * The constructor is private; the view is fixed at creation.
     */
    public static Runnable create(MootSortOptionListener sortOption, TextView view) {
        return new MootSortRecentRunnable(sortOption, view);
    }

    @Override
    public void run() {
        sortOption.sortByRecent(view);
    }
}
