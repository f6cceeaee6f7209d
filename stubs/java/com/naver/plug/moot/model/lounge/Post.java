// Stand-in for the cafe SDK's lounge post model: one post of the stand-in's board store.
package com.naver.plug.moot.model.lounge;

public class Post {
    public final int boardId;
    public final String title;
    public final String content;
    /** yyyy-MM-dd, so the text order is the date order. */
    public final String createdAt;

    public Post(int boardId, String title, String content, String createdAt) {
        this.boardId = boardId;
        this.title = title;
        this.content = content;
        this.createdAt = createdAt;
    }

    /** The row text of the result list. */
    @Override
    public String toString() {
        return title;
    }
}
