// Stand-in for the Naver cafe community SDK's entry point (Glink): the cafe, the global community
// (lounge) and their servers are not rebuilt here. It keeps what it shows (cafe id, community
// number, channel, widget position, stop listener) and shows, over the activity's content, a plain
// home screen (HomeScreen) and a floating widget button that opens the home again.
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

public final class Glink {
    /** Tag of the widget button in the activity's views. */
    public static final String WIDGET_TAG = "glink_widget";

    public interface OnSdkStoppedListener {
        void onSdkStopped();
    }

    static int cafeId;
    static int communityNo;
    static String channelCode;
    static boolean widgetLeft;
    static int widgetX;
    static OnSdkStoppedListener stoppedListener;
    /** The home screen on show, or null. */
    static HomeScreen home;

    private Glink() {}

    public static void init(Activity activity, String clientId, String clientSecret, int cafeId) {
        Glink.cafeId = cafeId;
    }

    public static void initGlobal(Activity activity, String consumerKey, String consumerSecret, int communityNo, int loungeNo) {
        Glink.communityNo = communityNo;
    }

    /** The stand-in's home has no channel picker: nothing to change. */
    public static void setChannelChangeable(Activity activity, boolean channelChangeable) {
    }

    public static void setChannelCode(String channelCode) {
        Glink.channelCode = channelCode;
        if (home != null) home.showTitle();
    }

    public static void setWidgetStartPosition(Context context, boolean isLeft, int xpx) {
        widgetLeft = isLeft;
        widgetX = xpx;
    }

    public static void setOnSdkStoppedListener(OnSdkStoppedListener listener) {
        stoppedListener = listener;
    }

    /** Shows the home screen over the activity (the widget hides meanwhile). */
    public static void startHome(Activity activity) {
        stopWidget(activity);
        if (home != null) remove(home.view);
        home = new HomeScreen(activity);
        activity.addContentView(home.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Closes the home screen, if it is on show in this activity, and tells the stop listener. */
    public static void stop(Activity activity) {
        if (home == null || home.activity != activity) return;
        remove(home.view);
        home = null;
        if (stoppedListener != null) stoppedListener.onSdkStopped();
    }

    public static void startWidget(final Activity activity) {
        if (activity.getWindow().getDecorView().findViewWithTag(WIDGET_TAG) != null) return;
        Button widget = new Button(activity);
        widget.setTag(WIDGET_TAG);
        widget.setText("Cafe");
        widget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHome(activity);
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, (widgetLeft ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        if (widgetLeft) params.leftMargin = widgetX; else params.rightMargin = widgetX;
        activity.addContentView(widget, params);
    }

    public static void stopWidget(Activity activity) {
        remove(activity.getWindow().getDecorView().findViewWithTag(WIDGET_TAG));
    }

    private static void remove(View view) {
        if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
    }
}
