/*
 * Keeps the SDK's global state: the application context, refreshed on each onStart, and the
 * activity that started last.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;

/**
 * The SDK's shared instance. Every activity of the app calls onStart and onStop from its own.
 */
public class MRGService {

    private static final MRGService instance = new MRGService();

    private Context context;
    private Activity currentActivity;

    public static MRGService instance() {
        return instance;
    }

    /**
     * Keeps the application context for the SDK's classes and the activity as the current one.
     */
    public void onStart(Activity activity) {
        context = activity.getApplicationContext();
        currentActivity = activity;
    }

    public void onStop(Activity activity) {
        // Clears only if the stopping activity is still the current one: when B starts before A
        // stops, A's onStop leaves B in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    Context getContext() {
        return context;
    }
}
