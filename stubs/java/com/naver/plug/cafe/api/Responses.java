// Stand-in for the cafe SDK's API responses: the article search result.
package com.naver.plug.cafe.api;

import com.naver.plug.cafe.model.Article;

import java.util.List;

public final class Responses {
    private Responses() {}

    public static class ArticlesResponse {
        public final List<Article> articles;
        public final int totalCount;

        public ArticlesResponse(List<Article> articles, int totalCount) {
            this.articles = articles;
            this.totalCount = totalCount;
        }
    }
}
