/*
 * Editor-action listener that delegates keyboard actions from a TextView to
 * MootSearchFragment.onEditorAction; instances come only from create.
 */
package com.naver.plug.ui.search.moot;

import android.view.KeyEvent;
import android.widget.TextView;

final class MootEditorActionListener implements TextView.OnEditorActionListener {

    private final MootSearchFragment fragment;

    private MootEditorActionListener(MootSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static TextView.OnEditorActionListener create(MootSearchFragment fragment) {
        return new MootEditorActionListener(fragment);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The fragment's boolean is returned as is, so it alone decides whether the action counts
        // as handled.
        return fragment.onEditorAction(view, actionId, event);
    }
}
