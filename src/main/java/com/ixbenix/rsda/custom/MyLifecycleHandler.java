/*
 * Tracks visibility by comparing running totals of lifecycle callbacks instead of keeping a set of
 * activities. It counts only after it is registered for the Application's activity lifecycle
 * callbacks.
 */
package com.ixbenix.rsda.custom;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's activities between start/stop and resume/pause, so the app can tell whether
 * any of its screens is visible or in the foreground.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private int resumed;
    private int paused;
    private int started;
    private int stopped;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The totals only grow, and visibility comes from their difference. For example, two
        // starts and one stop leave one screen started, so isApplicationVisible is true.
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public boolean isApplicationVisible() {
        return started > stopped;
    }

    public boolean isApplicationInForeground() {
        // Equal totals mean that no activity is resumed at the moment.
        return resumed > paused;
    }
}
