/*
 * Receives loaded board posts from BoardPostsLoader and forwards the response and error to
 * MootSearchFragment.onResponseSearch; unlike the cafe callback, no page index is passed.
 */
package com.naver.plug.ui.search.moot;

import com.naver.plug.core.api.PlugError;
import com.naver.plug.moot.api.response.MootResponses;
import com.naver.plug.moot.ui.board.BoardPostsLoader;

final class MootResponseCallback implements BoardPostsLoader.OnPostsLoadedListener {

    private final MootSearchFragment fragment;

    private MootResponseCallback(MootSearchFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The constructor is private, so each call here wraps the given fragment in a new listener.
     */
    public static BoardPostsLoader.OnPostsLoadedListener create(MootSearchFragment fragment) {
        return new MootResponseCallback(fragment);
    }

    @Override
    public void onResponse(MootResponses.MootBoardPostsResponse response, PlugError error) {
        fragment.onResponseSearch(response, error);
    }
}
