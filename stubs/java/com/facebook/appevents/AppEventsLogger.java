// Stand-in for the Facebook SDK's AppEventsLogger: nothing is sent anywhere; every event it is
// given is kept, in order, with its parameters, in AppEventsLogger.events.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppEventsLogger {
    /** The events logged by every logger, oldest first: (event name, parameters). */
    public static final List<Pair<String, Bundle>> events = new CopyOnWriteArrayList<>();

    private AppEventsLogger() {}

    /**
     * The context is ignored, unlike the SDK, which uses it to tie the logged events to the app.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(Pair.create(eventName, parameters));
    }
}
