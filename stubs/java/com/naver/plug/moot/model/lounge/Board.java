// Stand-in for the cafe SDK's global community (lounge) board model.
package com.naver.plug.moot.model.lounge;

public class Board {
    public final int boardId;
    public final String boardName;

    public Board(int boardId, String boardName) {
        this.boardId = boardId;
        this.boardName = boardName;
    }
}
