// Stand-in for the cafe SDK's lounge API responses: the board post search result.
package com.naver.plug.moot.api.response;

import com.naver.plug.moot.model.lounge.Post;

import java.util.List;

public final class MootResponses {
    private MootResponses() {}

    public static class MootBoardPostsResponse {
        public final List<Post> posts;

        public MootBoardPostsResponse(List<Post> posts) {
            this.posts = posts;
        }
    }
}
