// Stand-in for the cafe SDK's menu selector: an option dialog of "All menus" and the menus of the
// stand-in's cafe; the choice (null for all) goes to the listener.
package com.naver.plug.cafe.ui.articles;

import com.naver.glink.android.sdk.HomeScreen;
import com.naver.plug.cafe.model.Menu;

import java.util.Arrays;
import java.util.List;

public class MenuSelector {
    public static final List<Menu> MENUS = Arrays.asList(new Menu(1, "Notice"), new Menu(2, "Free talk"), new Menu(3, "Guides"));

    public interface OnMenuSelectListener {
        void onMenuSelected(Menu menu);
    }

    private final HomeScreen fragment;
    private final OnMenuSelectListener listener;

    public MenuSelector(HomeScreen fragment, OnMenuSelectListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    public void show() {
        fragment.showChoices("Menu", "All menus", MENUS, menu -> menu.menuName, listener::onMenuSelected);
    }
}
