package com.TelriRia.Baniissa;

import android.app.Application;
import android.content.Context;

/**
 * The application; hands its context to the helpers that are called without one.
 */
public class AudioPlayerApp extends Application {

    private static AudioPlayerApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    static Context getContext() {
        return instance;
    }
}
