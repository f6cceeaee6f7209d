// Stand-in for the cafe SDK's lounge board post loader. The community server is not rebuilt:
// load() answers, on the main thread, from a small post store held here: posts whose title or
// content holds the keyword, on the chosen board (null: all boards), newest first or by keyword
// count (then newest).
package com.naver.plug.moot.ui.board;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.naver.plug.core.api.KeywordScore;
import com.naver.plug.core.api.PlugError;
import com.naver.plug.moot.api.response.MootResponses;
import com.naver.plug.moot.model.lounge.Board;
import com.naver.plug.moot.model.lounge.Post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class BoardPostsLoader {
    public interface OnPostsLoadedListener {
        void onResponse(MootResponses.MootBoardPostsResponse response, PlugError error);
    }

    static final List<Post> POSTS = Arrays.asList(
            new Post(1, "Raid season opens", "The new raid season opens on Monday.", "2024-06-18"),
            new Post(2, "Raid party wanted", "Need two healers.", "2024-07-03"),
            new Post(3, "Raid tips: raid boss phases", "Save your burst for the raid boss second phase.", "2024-06-27"),
            new Post(2, "Favourite hero?", "Mine is the archer.", "2024-07-08"));

    private BoardPostsLoader() {}

    public static void load(Board board, final String keyword, final boolean byAccuracy, final OnPostsLoadedListener listener) {
        final MootResponses.MootBoardPostsResponse response;
        final PlugError error;
        if (TextUtils.isEmpty(keyword)) {
            response = null;
            error = new PlugError("Enter a search word.");
        } else {
            List<Post> found = new ArrayList<>();
            for (Post post : POSTS) {
                if ((board == null || post.boardId == board.boardId) && KeywordScore.of(keyword, post.title, post.content) > 0) {
                    found.add(post);
                }
            }
            Collections.sort(found, new Comparator<Post>() {
                @Override
                public int compare(Post a, Post b) {
                    int byScore = byAccuracy ? KeywordScore.of(keyword, b.title, b.content) - KeywordScore.of(keyword, a.title, a.content) : 0;
                    return byScore != 0 ? byScore : b.createdAt.compareTo(a.createdAt);
                }
            });
            response = new MootResponses.MootBoardPostsResponse(found);
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(response, error);
            }
        });
    }
}
