/*
 * Keeps a single process-wide instance registered as the application's activity lifecycle
 * callback. It counts started activities minus stopped ones and notifies the listeners when that
 * count leaves zero or returns to it. Android starts a newly opened activity before it stops the
 * old one, so moving between the app's own screens never drops the count to zero. Listeners are
 * added straight to the public list and are called on the thread that delivers lifecycle
 * callbacks.
 */
package com.dranoto.sdk.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app comes to the foreground (the first of its activities starts)
 * and goes to the background (the last started activity stops).
 */
public final class LifecycleManager implements Application.ActivityLifecycleCallbacks {

    public interface LifecycleListener {
        void onForeground();

        void onBackground();
    }

    /**
     * Volatile so that the unsynchronized null check in getInstance sees an instance published by
     * init on another thread.
     */
    private static volatile LifecycleManager instance;

    /**
     * A copy-on-write list: a listener can add or remove listeners during a callback without
     * breaking the loop that is notifying them.
     */
    public final List<LifecycleListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The number of activities started and not yet stopped.
     */
    private int startedCount;

    private LifecycleManager() {
    }

    /**
     * Registers the callbacks once per process; later calls do nothing.
     */
    public static synchronized void init(Application application) {
        // Without this check, a second call would register a second instance, and every transition
        // would be counted and reported twice.
        if (instance == null) {
            instance = new LifecycleManager();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static LifecycleManager getInstance(Context context) {
        // Casts the application context to Application, which lets any Context trigger
        // registration on first use.
        if (instance == null) {
            init((Application) context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the move from 0 to 1 reports the
        // foreground. For example, counts going 0 to 1 report it once, and 1 to 2 reports nothing.
        if (startedCount++ == 0) {
            for (LifecycleListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The greater-than-zero guard keeps the count from going negative when a stop arrives for
        // an activity that started before registration. Only a decrement that reaches 0 reports
        // the background.
        if (startedCount > 0 && --startedCount == 0) {
            for (LifecycleListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
