/*
 * Bridges MenuSelector's selection callback to CafeSearchFragment.onMenuSelected, passing the
 * chosen Menu through unchanged. create builds a new wrapper around the given fragment, since the
 * constructor is private.
 */
package com.naver.plug.ui.search.cafe;

import com.naver.plug.cafe.model.Menu;
import com.naver.plug.cafe.ui.articles.MenuSelector;

final class CafeMenuSelectListener implements MenuSelector.OnMenuSelectListener {

    private final CafeSearchFragment fragment;

    private CafeMenuSelectListener(CafeSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static MenuSelector.OnMenuSelectListener create(CafeSearchFragment fragment) {
        return new CafeMenuSelectListener(fragment);
    }

    @Override
    public void onMenuSelected(Menu menu) {
        fragment.onMenuSelected(menu);
    }
}
