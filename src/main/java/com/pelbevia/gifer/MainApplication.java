/*
 * Keeps the running Application in a static field set in onCreate, so code without a Context can
 * reach it; getInstance returns null until then.
 */
package com.pelbevia.gifer;

import android.app.Application;

public class MainApplication extends Application {

    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MainApplication getInstance() {
        return instance;
    }
}
