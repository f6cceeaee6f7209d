/*
 * Full-screen frame that getOrCreate attaches once to an activity window and finds again by its
 * fixed id. It turns the back key into a call on the top back-stack SdkFragment. When the stack is
 * empty and setFinishable(true) was called, it shows the game finish dialog instead. showProgress
 * and hideProgress switch touch blocking at once and post the ProgressBar changes, so those
 * changes run later on the UI thread in call order.
 */
package com.dranoto.sdk.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.theme.ThemeProvider;
import com.dranoto.sdk.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Activity 창마다 하나만 붙는 프래그먼트 컨테이너 뷰
 * 백 버튼 처리와 프로그레스 표시를 담당
 *
 */
public final class FragmentContainerView extends FrameLayout {

    /**
     * The activity is held weakly so this view does not keep a finished activity alive. If the
     * reference has been cleared, back handling returns false.
     */
    private WeakReference<Activity> activityRef;

    private boolean finishable;
    /**
     * While this is false, onTouchEvent consumes every touch that reaches this container.
     */
    private boolean touchEnabled = true;

    private ProgressBar progressBar;

    private FragmentContainerView(@NonNull Context context) {
        super(context);
        setId(R.id.pang_fragment_container);

        // The constructor is private and only getOrCreate calls it, always with an Activity, so
        // this cast holds.
        activityRef = new WeakReference<>((Activity) context);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Activity activity = activityRef.get();

            if (activity == null) {
                return false;
            }

            FragmentManager fm = activity.getFragmentManager();

            // The top fragment is looked up by using its back-stack entry name as the tag, so
            // fragments must be added under matching names and must be SdkFragment instances, or
            // the cast fails. The down event only starts tracking on that fragment's view; the
            // action itself runs on the matching up.
            if (event.getAction() == KeyEvent.ACTION_DOWN && fm.getBackStackEntryCount() > 0) {
                SdkFragment fragment = (SdkFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(
                        fm.getBackStackEntryCount() - 1).getName());

                if (fragment != null && fragment.getView() != null) {
                    fragment.getView().getKeyDispatcherState().startTracking(event, fragment);
                    return true;
                }

            } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                if (fm.getBackStackEntryCount() > 0) {
                    SdkFragment fragment = (SdkFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(
                            fm.getBackStackEntryCount() - 1).getName());

                    // Only an up whose down this same fragment tracked calls handleBackPressed.
                    // Any other up with a non-empty stack returns false without reaching super.
                    if (fragment != null && fragment.getView() != null
                            && fragment.getView().getKeyDispatcherState() != null
                            && fragment.getView().getKeyDispatcherState().isTracking(event)) {
                        fragment.handleBackPressed();
                        return true;
                    }

                    return false;
                } else {
                    //게임이 종료 가능한 경우에만 게임 종료 팝업이 나와야 함.
                    if (finishable) {
                        PangSdk.getInstance().showGameFinishDialog(activity, null);
                        return true;
                    }
                }
            }
        }

        // Other keys, a back down with an empty stack, and a back up when not finishable all fall
        // through to normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    public final void setFinishable(boolean finishable) {
        this.finishable = finishable;
    }

    public final void showProgress(int index) {
        touchEnabled = false;

        post(new Runnable() {
            @Override
            public void run() {
                // The bar is created once, on first use. index matters only then; later calls just
                // make the bar visible again.
                if (progressBar == null) {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), ThemeProvider.getTheme());
                    progressBar = new ProgressBar(getContext());

                    try {
                        TypedValue color = new TypedValue();
                        wrapper.getTheme().resolveAttribute(R.attr.progressBarColor, color, true);
                        // MULTIPLY tints the spinner with the theme's progressBarColor. If
                        // resolving or tinting throws, the trace is printed and the bar keeps its
                        // default color.
                        progressBar.getIndeterminateDrawable().setColorFilter(color.data, PorterDuff.Mode.MULTIPLY);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

                    // A non-negative index places the bar at that child position. A negative one
                    // appends it, which draws it above every other child.
                    if (index >= 0) {
                        addView(progressBar, index, params);
                    } else {
                        addView(progressBar, params);
                    }
                } else if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public final void hideProgress() {
        // Touch is restored at once, while the bar is hidden in a later UI pass, after any show
        // still queued.
        touchEnabled = true;

        post(new Runnable() {
            @Override
            public void run() {
                // Nothing happens if showProgress never created the bar.
                if (progressBar != null && progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // When touch is disabled, this returns true so the event is consumed here rather than
        // handled further.
        return !touchEnabled || super.onTouchEvent(event);
    }

    @Nullable
    public static FragmentContainerView getOrCreate(@NonNull Activity activity) {

        FragmentContainerView containerView;

        try {
            // A failing window lookup is logged and yields null, so callers must handle a null
            // result.
            containerView = activity.getWindow().findViewById(R.id.pang_fragment_container);
        } catch (Exception e) {
            Logger.logErrorAlways("WindowContainerView", "Window is null");
            return null;
        }

        // Reusing the view found by id keeps one container per window. A new container is added as
        // content that fills the window.
        if (containerView == null) {
            containerView = new FragmentContainerView(activity);
            activity.getWindow().addContentView(containerView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        return containerView;
    }
}
