/*
 * A click listener that hands every click, with the clicked view, to the fragment's onClearClick.
 * create returns it typed only as a plain OnClickListener.
 */
package com.naver.plug.ui.search.moot;

import android.view.View;

/**
 * Forwards clicks to the fragment's clear handler.
 */
final class MootClearClickListener implements View.OnClickListener {

    private final MootSearchFragment fragment;

    private MootClearClickListener(MootSearchFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The constructor is private, so create is the only way in.
     */
    public static View.OnClickListener create(MootSearchFragment fragment) {
        return new MootClearClickListener(fragment);
    }

    @Override
    public void onClick(View view) {
        fragment.onClearClick(view);
    }
}
