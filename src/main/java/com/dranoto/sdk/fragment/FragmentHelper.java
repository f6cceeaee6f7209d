package com.dranoto.sdk.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.dranoto.sdk.PangSdk;

import java.lang.ref.WeakReference;

/**
 * Static helpers that find SdkFragments through the activity's back stack. They rely on each back
 * stack entry name being the same as the tag of the fragment it added.
 */
public final class FragmentHelper {

    /**
     * Activity 의 back stack 변화를 OnBackStackChangedListener 로 받아 SDK UI 표시/숨김 callback 을 전달하는 helper class
     */
    public static abstract class OnSdkUICallback implements FragmentManager.OnBackStackChangedListener {
        /**
         * Held weakly so the listener does not keep the FragmentManager, and through it the
         * activity, alive.
         */
        private WeakReference<FragmentManager> fragmentManagerRef;
        /**
         * Last reported state. onShow and onHide fire only when this flips, never twice in a row.
         */
        private boolean showing;

        public OnSdkUICallback(Activity activity) {
            fragmentManagerRef = new WeakReference<>(activity.getFragmentManager());
        }

        /**
         * UI 가 표시되어 있을 경우 true, 아니면 false
         */
        public boolean isShowing() {
            return showing;
        }

        @Override
        public void onBackStackChanged() {
            // Once the manager has been collected, no callback fires and the state stays as it
            // was.
            if (fragmentManagerRef == null || fragmentManagerRef.get() == null) {
                return;
            }
            final FragmentManager fragmentManager = fragmentManagerRef.get();
            final int entryCount = fragmentManager.getBackStackEntryCount();
            // Any entry whose tag maps to an SdkFragment with a view counts as showing, not only
            // the top one.
            for (int i = 0; i < entryCount; ++i) {
                FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(i);
                if (backStackEntry == null) continue;
                final String name = backStackEntry.getName();
                if (TextUtils.isEmpty(name)) continue;
                Fragment fragment = fragmentManager.findFragmentByTag(name);
                if (fragment instanceof SdkFragment) {
                    SdkFragment sdkFragment = (SdkFragment) fragment;
                    // A fragment whose view is not created yet, or is already destroyed, does not
                    // count as shown.
                    if (sdkFragment.getView() == null) {
                        // SdkFragment 지만 view 가 null 인 경우 pass
                        continue;
                    }
                    if (!showing) {
                        // 숨김상태에서 표시상태로 전환
                        showing = true;
                        onShow();
                    }
                    return;
                }
            }
            // Reached when no entry qualifies, including when the back stack is empty.
            if (showing) {
                // 표시상태에서 숨김상태로 전환
                showing = false;
                onHide();
            }
        }

        /**
         * 표시상태로 전환 시 callback 함수
         */
        public abstract void onShow();

        /**
         * 숨김상태로 전환 시 callback 함수
         */
        public abstract void onHide();
    }

    /**
     * fragment manager 를 통해 sdk fragment 를 검색한다.
     * class 명을 tag name 으로 fragment manager 에서 검색하여
     * 없을 경우 기본 생성자를 통해 새롭게 fragment instance 를 생성한다.
     * @throws NullPointerException argument activity and fragmentClass cannot be null
     */
    public static <T extends SdkFragment> T instantiate(Activity activity, Class<T> fragmentClass) {
        // Looks up by class name, which is SdkFragment's default getFragmentName. A fragment added
        // under another tag is not found, and a new instance is created.
        final String name = fragmentClass.getName();
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(name);
        if (fragment == null) {
            // Creates the fragment through its public no-argument constructor. It fails at runtime
            // if the class lacks one.
            fragment = Fragment.instantiate(activity, name);
        }
        // Throws ClassCastException if a fragment of another type is registered under this tag.
        return fragmentClass.cast(fragment);
    }

    /**
     * Activity 에서 back button 입력에 대한 event handling 을 담당하는 helper
     * @return 처리되었을 경우 true, 아니면 false
     */
    public static synchronized boolean onBackPressed(@NonNull Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        final int entryCount = fragmentManager.getBackStackEntryCount();
        if (entryCount <= 0) return false;

        // Only the topmost entry is considered. Lower SdkFragments never receive back presses.
        final FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(entryCount-1);
        if (backStackEntry == null) return false;

        final String name = backStackEntry.getName();
        if (TextUtils.isEmpty(name)) return false;

        final Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment instanceof SdkFragment) {
            // A top SdkFragment without a view is left for the activity to handle.
            if (fragment.getView() == null) return false;
            // SdkFragment 인 경우 처리 로직에 대해 위임한다.
            final SdkFragment sdkFragment = (SdkFragment)fragment;
            return sdkFragment.handleBackPressed();
        }
        // SdkFragment 에 대한 처리가 아닐경우 SDK 는 back button 의 처리를 하지 않는다.
        return false;
    }

    /**
     * Activity 에서 key event handling 에 대하여 처리한다.
     * @param activity 활성 activity
     * @param event 입력된 key event
     * @param finishGame back stack 이 비어있을 경우 게임 종료 dialog 를 표시할지 여부
     * @return 해당 event 가 처리되었을 경우 true, 아니면 false
     */
    public static boolean dispatchKeyEvent(@NonNull Activity activity, KeyEvent event, boolean finishGame) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            // On DOWN the fragment starts tracking the key. UP then handles the press only when
            // its DOWN was seen here.
            if (event.getAction() == KeyEvent.ACTION_DOWN && fragmentManager.getBackStackEntryCount() > 0) {
                final Fragment top = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1).getName());
                final SdkFragment fragment = top instanceof SdkFragment ? (SdkFragment) top : null;
                if (fragment != null && fragment.getView() != null) {
                    final View view = fragment.getView();
                    view.getKeyDispatcherState().startTracking(event, fragment);
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    final Fragment top = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1).getName());
                    final SdkFragment fragment = top instanceof SdkFragment ? (SdkFragment) top : null;
                    if (fragment != null && fragment.getView() != null) {
                        final View view = fragment.getView();
                        if (view.getKeyDispatcherState() != null) {
                            // An UP whose DOWN was not tracked, for example because the fragment
                            // appeared in between, is not consumed.
                            if (view.getKeyDispatcherState().isTracking(event)) {
                                return fragment.handleBackPressed();
                            }
                        }
                    }
                } else if (finishGame) {
                    PangSdk.getInstance().showGameFinishDialog(activity, null);
                    return true;
                }
            }
        }
        return false;
    }
}
