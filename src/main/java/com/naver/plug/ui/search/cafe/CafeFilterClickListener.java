/*
 * Click listener that routes every click to CafeSearchFragment.onFilterClick with the clicked
 * view; instances come only from create, each wrapping one fragment.
 */
package com.naver.plug.ui.search.cafe;

import android.view.View;

final class CafeFilterClickListener implements View.OnClickListener {

    private final CafeSearchFragment fragment;

    private CafeFilterClickListener(CafeSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(CafeSearchFragment fragment) {
        return new CafeFilterClickListener(fragment);
    }

    @Override
    public void onClick(View view) {
        fragment.onFilterClick(view);
    }
}
