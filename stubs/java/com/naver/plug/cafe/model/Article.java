// Stand-in for the cafe SDK's article model: one article of the stand-in's article store.
package com.naver.plug.cafe.model;

public class Article {
    public final int menuId;
    public final String subject;
    public final String content;
    /** yyyy-MM-dd, so the text order is the date order. */
    public final String writeDate;

    public Article(int menuId, String subject, String content, String writeDate) {
        this.menuId = menuId;
        this.subject = subject;
        this.content = content;
        this.writeDate = writeDate;
    }

    /** The row text of the result list. */
    @Override
    public String toString() {
        return subject;
    }
}
