/*
 * Bridges BoardSelector's selection callback to MootSearchFragment.onBoardSelected, passing the
 * chosen Board through unchanged. create builds a new wrapper around the given fragment, since the
 * constructor is private.
 */
package com.naver.plug.ui.search.moot;

import com.naver.plug.moot.model.lounge.Board;
import com.naver.plug.moot.ui.board.BoardSelector;

final class MootBoardSelectListener implements BoardSelector.OnBoardSelectListener {

    private final MootSearchFragment fragment;

    private MootBoardSelectListener(MootSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static BoardSelector.OnBoardSelectListener create(MootSearchFragment fragment) {
        return new MootBoardSelectListener(fragment);
    }

    @Override
    public void onBoardSelected(Board board) {
        fragment.onBoardSelected(board);
    }
}
