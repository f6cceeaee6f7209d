// Part of the cafe SDK stand-in: the keyword rule of its article and post search (the cafe and
// community servers are not rebuilt here).
package com.naver.plug.core.api;

import java.util.Locale;

public final class KeywordScore {
    private KeywordScore() {}

    /** How often the keyword occurs in the texts, ignoring case; 0 means no match. */
    public static int of(String keyword, String... texts) {
        String word = keyword.toLowerCase(Locale.ROOT);
        int count = 0;
        for (String text : texts) {
            String lower = text.toLowerCase(Locale.ROOT);
            for (int i = lower.indexOf(word); i >= 0; i = lower.indexOf(word, i + word.length())) count++;
        }
        return count;
    }
}
