package com.dranoto.sdk.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.theme.ThemeProvider;
import com.dranoto.sdk.view.FragmentContainerView;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * SDK UI 처리를 위한 {@link android.app.Fragment} 를 상속한 base class
 * 화면에 표시될 ui 는 {@link #createContentView(LayoutInflater, ViewGroup, Bundle)} 에서 생성한다.
 * Fragment 는 activity 의 fragment back stack 에 추가되고, dismiss 할 경우 back stack 에서 pop 된다.
 */
public abstract class SdkFragment extends Fragment implements View.OnTouchListener {
    /**
     * Receives the code passed to finishWithResult. The default back handling passes
     * Activity.RESULT_CANCELED.
     */
    public interface ResultCallback {
        void onResult(int result);
    }

    /**
     * Holds the localized context. When it is cleared or never set, getHostContext falls back to
     * getActivity().
     */
    private WeakReference<Context> contextRef;
    private LayoutInflater inflater;
    /**
     * Set by the first dismissFragment and cleared when the fragment is added again. It makes
     * dismissFragment idempotent, and onResume reads it to finish a dismiss requested while paused.
     */
    private boolean dismissRequested;
    /**
     * Called after the dismiss is requested, even if the fragment has not been popped yet.
     */
    public ResultCallback resultCallback;

    @Override
    public void onAttach(Context context) {
        // The platform can call either overload depending on API level, so both of them store the
        // localized context before delegating.
        contextRef = new WeakReference<>(localizeContext(context));
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        contextRef = new WeakReference<>(localizeContext(activity));
        super.onAttach(activity);
    }

    /**
     * Locale comes from PangSdk at attach time. A later locale change does not affect an already
     * attached fragment.
     */
    private static Context localizeContext(Context context) {
        final Locale locale = PangSdk.getInstance().getLocale();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return createLocalizedContext(context, locale);
        } else {
            return createLegacyLocalizedContext(context, locale);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context createLocalizedContext(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Returns a new context. The passed context keeps its own locale.
        return context.createConfigurationContext(configuration);
    }

    private static Context createLegacyLocalizedContext(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // Updates the passed context's Resources in place, so the new locale is visible to every
        // user of those Resources, not just this fragment.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * SDK 테마가 적용된 inflater 로 {@link #createContentView(LayoutInflater, ViewGroup, Bundle)} 를 호출한다.
     * @return 화면에 표시될 view
     */
    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                   Bundle savedInstanceState) {
        // The platform inflater is ignored so that the SDK theme and the localized context apply.
        return createContentView(getInflater(), container, savedInstanceState);
    }

    /**
     * SDK 테마가 적용된 inflater 객체
     */
    public final LayoutInflater getInflater() {
        // Built on the first call and then cached. Call it only after onAttach, or it is built
        // from getActivity() without the locale.
        if (inflater == null) {
            inflater = LayoutInflater.from(new ContextThemeWrapper(getHostContext(), ThemeProvider.getTheme()));
        }
        return inflater;
    }

    public final Context getHostContext() {
        if (contextRef != null && contextRef.get() != null) {
            return contextRef.get();
        }
        return getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // touch events on the root view are consumed by onTouch
        view.setOnTouchListener(this);
        // Every SdkFragment root gets this same id.
        view.setId(R.id.pang_fragment_root);
    }

    /**
     * @param activity fragment 를 표시할 activity context
     */
    public final void show(Activity activity) {
        showWithArguments(activity, null);
    }

    /**
     * !주의 fragment name 은 class 명과 1:1 맵핑되어야한다.
     * @return fragment name
     */
    protected String getFragmentName() {
        // Used as both the transaction tag and the back stack name. FragmentHelper finds fragments
        // by mapping one to the other, so the value must be unique per class.
        return getClass().getName();
    }

    public final void showWithArguments(final Activity activity, final Bundle arguments) {
        final String fragmentName = getFragmentName();
        // Fragment transactions must run on the UI thread. When called from it, the runnable runs
        // immediately.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // If the container cannot be obtained, show does nothing and reports nothing.
                if (FragmentContainerView.getOrCreate(activity) == null) {
                    return;
                }

                try {
                    // setArguments throws once the fragment is active. The failure is only logged,
                    // and the show continues with the previous arguments.
                    setArguments(arguments);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                synchronized (this) {
                    FragmentTransaction transaction = activity.getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.dim_animator, 0);
                    // Not added: add it and push a back stack entry. Hidden: only show it. Already
                    // added and visible: no transaction is committed.
                    if (!isAdded()) {
                        dismissRequested = false;
                        commitTransaction(transaction.add(R.id.pang_fragment_container, SdkFragment.this, fragmentName).addToBackStack(fragmentName));
                    } else if (isHidden()) {
                        commitTransaction(transaction.show(SdkFragment.this));
                    }
                }
            }
        });
    }

    /**
     * commit throws after the host has saved its state, so the fallback accepts that the change
     * may be lost on restore. If that also fails, it is ignored.
     */
    protected void commitTransaction(FragmentTransaction transaction) {
        try {
            transaction.commit();
        } catch (Exception e) {
            try {
                transaction.commitAllowingStateLoss();
            } catch (Exception e2) {
                // ignored
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes a dismiss that was requested while the fragment was not resumed.
        if (dismissRequested) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Fragment 를 제거한다.
     */
    public final void dismissFragment() {
        // Later calls after the first one, until the fragment is shown again, are no-ops.
        if (dismissRequested || isRemoving()) return;
        dismissRequested = true;

        if (isResumed()) {
            // popBackStack removes whatever entry is on top. This assumes that entry is this
            // fragment's.
            getFragmentManager().popBackStack();
        }
    }

    /**
     * back button 클릭에 대한 event 를 처리하는 메소드. 기본 구현은 {@link Activity#RESULT_CANCELED} 로 종료 처리한다. 필요에 따라 이 함수를 구현해서 back button 의 동작을 바꾼다.
     * @return boolean : 처리되었을 경우 true 아니면 false
     */
    public synchronized boolean handleBackPressed() {
        finishWithResult(Activity.RESULT_CANCELED);
        return true;
    }

    /**
     * Fragment 를 제거하고 결과를 callback 으로 전달한다.
     */
    protected final void finishWithResult(int resultCode) {
        // Dismissal is requested before the callback, so the callback runs with dismissRequested
        // already set.
        dismissFragment();
        if (resultCallback != null) {
            resultCallback.onResult(resultCode);
        }
    }

    /**
     * View 생성 구현 method
     * @param inflater SDK 테마가 적용된 inflater 객체
     * @param container fragment 의 parent view
     * @param savedInstanceState 저장된 instance 정보. null 이 들어올 수 있다.
     * @return 화면에 표현될 최상위 view
     */
    @Nullable
    public abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                           Bundle savedInstanceState);

    /**
     * Consuming every touch on the root keeps touches from passing through to the views under the
     * SDK UI.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Prevent click event dispatched to the container view which contains the SDK view
        return true;
    }
}
