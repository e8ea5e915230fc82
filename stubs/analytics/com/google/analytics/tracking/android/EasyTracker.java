package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for Google Analytics v3's EasyTracker (the library is not served by any registry):
 * one tracker per app that keeps its latest hits in memory instead of sending them.
 */
public class EasyTracker {
    private static final int MAX_HITS = 50;
    private static EasyTracker instance;

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private int startedActivities;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public synchronized void send(Map<String, String> params) {
        if (hits.size() == MAX_HITS) {
            hits.remove(0);
        }
        hits.add(new HashMap<String, String>(params));
    }

    /**
     * Sends a screen view named after the activity; the first started activity opens a session.
     */
    public synchronized void activityStart(Activity activity) {
        MapBuilder hit = new MapBuilder().set("&t", "appview").set("&cd", activity.getClass().getName());
        if (startedActivities++ == 0) {
            hit.set("&sc", "start");
        }
        send(hit.build());
    }

    public synchronized void activityStop(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
