// Stand-in for the cafe SDK's cafe menu (board) model.
package com.naver.plug.cafe.model;

public class Menu {
    public final int menuId;
    public final String menuName;

    public Menu(int menuId, String menuName) {
        this.menuId = menuId;
        this.menuName = menuName;
    }
}
