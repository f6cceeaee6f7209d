/*
 * Runnable that calls reloadListPage on the wrapped CafeSearchFragment each time it runs, so a
 * reload can be posted or scheduled as a task.
 */
package com.naver.plug.ui.search.cafe;

final class CafeLoadRunnable implements Runnable {

    private final CafeSearchFragment fragment;

    private CafeLoadRunnable(CafeSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(CafeSearchFragment fragment) {
        return new CafeLoadRunnable(fragment);
    }

    @Override
    public void run() {
        fragment.reloadListPage();
    }
}
