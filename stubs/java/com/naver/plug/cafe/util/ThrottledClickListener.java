// Stand-in for the cafe SDK's ThrottledClickListener: a click listener that passes on a click only
// when the last one it passed is at least half a second old.
package com.naver.plug.cafe.util;

import android.os.SystemClock;
import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
    private static final long INTERVAL_MS = 500;
    private long lastClick = -INTERVAL_MS;

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < INTERVAL_MS) return;
        lastClick = now;
        onThrottledClick(view);
    }

    public abstract void onThrottledClick(View view);
}
