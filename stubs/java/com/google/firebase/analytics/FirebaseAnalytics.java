// Stand-in for Firebase Analytics: nothing is sent anywhere; every event it is given is kept, in
// order, with its parameters, in FirebaseAnalytics.events.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    /** The events logged, oldest first: (event name, parameters). */
    public static final List<Pair<String, Bundle>> events = new CopyOnWriteArrayList<>();

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static final class Event {
        public static final String LEVEL_UP = "level_up";

        private Event() {}
    }

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Every name is kept here, with no check; Firebase Analytics drops events whose names
        // break its naming rules.
        events.add(Pair.create(name, params));
    }
}
