/*
 * Application subclass that keeps a static handle to itself, one Analytics Tracker per
 * TrackerName, and one Volley RequestQueue. The tracker and the queue are both created on first
 * use.
 */
package com.meldavik.monalisa_mobile;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application class: the Google Analytics trackers and the one Volley request queue.
 */
public class Monalisa extends Application {

    public enum TrackerName {
        MONALISA_APP_TRACKER
    }

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static Monalisa instance;
    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized Monalisa getInstance() {
        return instance;
    }

    /**
     * True on large and extra large screens.
     */
    public static boolean isTabletSize() {
        // Masking keeps only the size bits of screenLayout; large and xlarge are the top two size
        // values, so a single >= comparison covers both.
        int size = Resources.getSystem().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Works from the given context, so it also serves an instance that Android never attached.
     */
    public synchronized Tracker getTracker(TrackerName trackerId, Context context) {
        // Synchronized, so two threads asking at once still share one tracker per name.
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, GoogleAnalytics.getInstance(context).newTracker(trackerId.name()));
        }
        return trackers.get(trackerId);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Created on the first request, not in onCreate.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
