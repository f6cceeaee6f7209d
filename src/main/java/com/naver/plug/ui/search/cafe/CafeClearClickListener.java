/*
 * Click listener that routes every click to CafeSearchFragment.onClearClick with the clicked view;
 * instances come only from create, each wrapping one fragment.
 */
package com.naver.plug.ui.search.cafe;

import android.view.View;

final class CafeClearClickListener implements View.OnClickListener {

    private final CafeSearchFragment fragment;

    private CafeClearClickListener(CafeSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(CafeSearchFragment fragment) {
        return new CafeClearClickListener(fragment);
    }

    @Override
    public void onClick(View view) {
        fragment.onClearClick(view);
    }
}
