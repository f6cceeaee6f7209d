/*
 * Editor-action listener that delegates keyboard actions from a TextView to
 * CafeSearchFragment.onEditorAction; instances come only from create.
 */
package com.naver.plug.ui.search.cafe;

import android.view.KeyEvent;
import android.widget.TextView;

final class CafeEditorActionListener implements TextView.OnEditorActionListener {

    private final CafeSearchFragment fragment;

    private CafeEditorActionListener(CafeSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static TextView.OnEditorActionListener create(CafeSearchFragment fragment) {
        return new CafeEditorActionListener(fragment);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return fragment.onEditorAction(view, actionId, event);
    }
}
