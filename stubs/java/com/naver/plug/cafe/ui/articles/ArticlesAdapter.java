// Stand-in for the cafe SDK's article list adapter (ArticlesAdapter), with the sort orders and the
// response listener of its search. The cafe server is not rebuilt: search() answers, on the main
// thread, from a small article store held here: articles whose subject or content holds the keyword,
// in the chosen menu (null: all menus), newest first or by keyword count (then newest).
package com.naver.plug.cafe.ui.articles;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.model.Article;
import com.naver.plug.cafe.model.Menu;
import com.naver.plug.core.api.KeywordScore;
import com.naver.plug.core.api.PlugError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArticlesAdapter extends android.widget.ArrayAdapter<Article> {
    public static final int PAGE_SIZE = 10;

    public enum SORT_BY { NEWEST, ACC }

    public interface OnResponseListener {
        /** nextPageStartIndex is -1 on the last page. */
        void onResponse(int nextPageStartIndex, Responses.ArticlesResponse response, PlugError error);
    }

    static final List<Article> ARTICLES = Arrays.asList(
            new Article(1, "Summer event schedule", "The summer event starts in July.", "2024-06-20"),
            new Article(2, "Best guild for the event?", "Looking for an active guild.", "2024-07-02"),
            new Article(3, "Event boss guide", "Beat the event boss during every event weekend.", "2024-06-25"),
            new Article(1, "Server maintenance", "Maintenance on Thursday morning.", "2024-07-05"),
            new Article(2, "Patch notes talk", "The new event shop is great.", "2024-07-10"));

    public ArticlesAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    public static void search(final String keyword, Menu menu, final SORT_BY sortBy, int startIndex, final OnResponseListener listener) {
        final int nextPage;
        final Responses.ArticlesResponse response;
        final PlugError error;
        if (TextUtils.isEmpty(keyword)) {
            nextPage = -1;
            response = null;
            error = new PlugError("Enter a search word.");
        } else {
            List<Article> found = new ArrayList<>();
            for (Article article : ARTICLES) {
                if ((menu == null || article.menuId == menu.menuId) && KeywordScore.of(keyword, article.subject, article.content) > 0) {
                    found.add(article);
                }
            }
            Collections.sort(found, new Comparator<Article>() {
                @Override
                public int compare(Article a, Article b) {
                    int byScore = sortBy == SORT_BY.ACC ? KeywordScore.of(keyword, b.subject, b.content) - KeywordScore.of(keyword, a.subject, a.content) : 0;
                    return byScore != 0 ? byScore : b.writeDate.compareTo(a.writeDate);
                }
            });
            int end = Math.min(found.size(), startIndex + PAGE_SIZE);
            nextPage = end < found.size() ? end : -1;
            response = new Responses.ArticlesResponse(new ArrayList<>(found.subList(Math.min(startIndex, end), end)), found.size());
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(nextPage, response, error);
            }
        });
    }
}
