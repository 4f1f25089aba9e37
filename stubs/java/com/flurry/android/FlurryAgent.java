// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which no registry serves with the calls the
// code makes. It keeps what it is given (the session and the logged events) so that a run can read it back.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One logged event: its name, parameters and whether it is timed. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;
        public final boolean timed;

        Event(String name, Map<String, String> params, boolean timed) {
            this.name = name;
            this.params = params;
            this.timed = timed;
        }
    }

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public static final List<String> endedEvents = Collections.synchronizedList(new ArrayList<>());
    public static volatile String userId;
    public static volatile String apiKey;
    public static volatile boolean sessionActive;
    public static volatile boolean logEnabled;
    public static volatile boolean logEvents;
    public static volatile boolean reportLocation;

    private FlurryAgent() {}

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setReportLocation(boolean enabled) {
        reportLocation = enabled;
    }

    public static void onStartSession(Context context, String key) {
        apiKey = key;
        sessionActive = true;
    }

    public static void onEndSession(Context context) {
        sessionActive = false;
    }

    public static void logEvent(String name, Map<String, String> params, boolean timed) {
        events.add(new Event(name, new HashMap<>(params), timed));
    }

    public static void logEvent(String name, boolean timed) {
        events.add(new Event(name, new HashMap<>(), timed));
    }

    public static void endTimedEvent(String name, Map<String, String> params) {
        endedEvents.add(name);
    }

    public static void endTimedEvent(String name) {
        endedEvents.add(name);
    }
}
