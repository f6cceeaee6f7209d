/*
 * Click listener that routes every click to MootSearchFragment.onSearchClick with the clicked
 * view; instances come only from create, each wrapping one fragment.
 */
package com.naver.plug.ui.search.moot;

import android.view.View;

final class MootSearchClickListener implements View.OnClickListener {

    private final MootSearchFragment fragment;

    private MootSearchClickListener(MootSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(MootSearchFragment fragment) {
        return new MootSearchClickListener(fragment);
    }

    @Override
    public void onClick(View view) {
        fragment.onSearchClick(view);
    }
}
