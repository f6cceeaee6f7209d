// Stand-in for the cafe SDK's lounge board selector: an option dialog of "All boards" and the
// boards of the stand-in's lounge; the choice (null for all) goes to the listener.
package com.naver.plug.moot.ui.board;

import com.naver.glink.android.sdk.HomeScreen;
import com.naver.plug.moot.model.lounge.Board;

import java.util.Arrays;
import java.util.List;

public class BoardSelector {
    public static final List<Board> BOARDS = Arrays.asList(new Board(1, "News"), new Board(2, "General"), new Board(3, "Tips"));

    public interface OnBoardSelectListener {
        void onBoardSelected(Board board);
    }

    private final HomeScreen fragment;
    private final OnBoardSelectListener listener;

    public BoardSelector(HomeScreen fragment, OnBoardSelectListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    public void show() {
        fragment.showChoices("Board", "All boards", BOARDS, board -> board.boardName, listener::onBoardSelected);
    }
}
