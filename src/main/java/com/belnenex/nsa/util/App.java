/*
 * Multidex Application whose onCreate only calls the parent; Bugsnag reporting begins only once
 * startBugsnag is called.
 */
package com.belnenex.nsa.util;

import androidx.multidex.MultiDexApplication;

import com.bugsnag.android.Bugsnag;

/**
 * Application
 */
public class App extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void startBugsnag() {
        Bugsnag.start(this);
    }

}
