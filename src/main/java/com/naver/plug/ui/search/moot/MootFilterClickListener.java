/*
 * Click listener that routes every click to MootSearchFragment.onFilterClick with the clicked
 * view; instances come only from create, each wrapping one fragment.
 */
package com.naver.plug.ui.search.moot;

import android.view.View;

final class MootFilterClickListener implements View.OnClickListener {

    private final MootSearchFragment fragment;

    private MootFilterClickListener(MootSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(MootSearchFragment fragment) {
        return new MootFilterClickListener(fragment);
    }

    @Override
    public void onClick(View view) {
        fragment.onFilterClick(view);
    }
}
