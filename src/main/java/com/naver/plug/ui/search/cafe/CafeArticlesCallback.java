/*
 * Forwards article-list responses from ArticlesAdapter to CafeSearchFragment.onResponseSearch,
 * passing the next page start index, the response and the error through unchanged.
 */
package com.naver.plug.ui.search.cafe;

import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.ui.articles.ArticlesAdapter;
import com.naver.plug.core.api.PlugError;

final class CafeArticlesCallback implements ArticlesAdapter.OnResponseListener {

    private final CafeSearchFragment fragment;

    private CafeArticlesCallback(CafeSearchFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The constructor is private, so each call here is the only way to wrap a fragment in a new
     * callback.
     */
    public static ArticlesAdapter.OnResponseListener create(CafeSearchFragment fragment) {
        return new CafeArticlesCallback(fragment);
    }

    @Override
    public void onResponse(int nextPageStartIndex, Responses.ArticlesResponse response, PlugError error) {
        fragment.onResponseSearch(nextPageStartIndex, response, error);
    }
}
