// Stand-in for the cafe SDK's home screen, built in code: a title naming the cafe and community it
// was started for (with the channel), a search button for each of them that opens its search
// screen (CafeSearchFragment, MootSearchFragment) below, and a close button (Glink.stop). The
// search screens get it as their `fragment`: strings and option dialogs.
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.plug.ui.search.cafe.CafeSearchFragment;
import com.naver.plug.ui.search.moot.MootSearchFragment;

import java.util.ArrayList;
import java.util.List;

public final class HomeScreen {
    /** Tags of the home's views: the screen, its title, buttons and the page the search screen shows in. */
    public static final String TAG = "glink_home", TITLE = "glink_title", CAFE_SEARCH = "cafe_search",
            LOUNGE_SEARCH = "lounge_search", CLOSE = "glink_close", PAGE = "glink_page";

    public final Activity activity;
    final View view;
    private final TextView title;
    private final FrameLayout page;

    HomeScreen(final Activity activity) {
        this.activity = activity;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);
        root.setTag(TAG);
        view = root;
        title = new TextView(activity);
        title.setTextColor(Color.BLACK);
        title.setTag(TITLE);
        root.addView(title);
        LinearLayout buttons = new LinearLayout(activity);
        root.addView(buttons);
        page = new FrameLayout(activity);
        page.setTag(PAGE);
        root.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (Glink.cafeId != 0) {
            addButton(buttons, "Cafe search", CAFE_SEARCH, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(new CafeSearchFragment(HomeScreen.this).getView());
                }
            });
        }
        if (Glink.communityNo != 0) {
            addButton(buttons, "Lounge search", LOUNGE_SEARCH, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(new MootSearchFragment(HomeScreen.this).getView());
                }
            });
        }
        addButton(buttons, "Close", CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Glink.stop(activity);
            }
        });
        showTitle();
    }

    void showTitle() {
        List<String> parts = new ArrayList<>();
        if (Glink.cafeId != 0) parts.add("Naver Cafe #" + Glink.cafeId);
        if (Glink.communityNo != 0) parts.add("Lounge #" + Glink.communityNo + " (channel " + Glink.channelCode + ")");
        title.setText(String.join(" / ", parts));
    }

    private void addButton(LinearLayout bar, String text, String tag, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(listener);
        bar.addView(button);
    }

    private void showPage(View view) {
        page.removeAllViews();
        page.addView(view);
    }

    public String getLocalizedString(int resId) {
        return activity.getString(resId);
    }

    /** A list dialog of the labels; choosing one runs its action. */
    public void showOptionsDialog(String title, final List<Pair<String, Runnable>> options) {
        CharSequence[] labels = new CharSequence[options.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = options.get(i).first;
        new AlertDialog.Builder(activity).setTitle(title).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                options.get(which).second.run();
            }
        }).show();
    }
}
