/*
 * Click listener that routes every click to CafeSearchFragment.onSearchClick with the clicked
 * view; instances come only from create, each wrapping one fragment.
 */
package com.naver.plug.ui.search.cafe;

import android.view.View;

final class CafeSearchClickListener implements View.OnClickListener {

    private final CafeSearchFragment fragment;

    private CafeSearchClickListener(CafeSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(CafeSearchFragment fragment) {
        return new CafeSearchClickListener(fragment);
    }

    @Override
    public void onClick(View view) {
        fragment.onSearchClick(view);
    }
}
