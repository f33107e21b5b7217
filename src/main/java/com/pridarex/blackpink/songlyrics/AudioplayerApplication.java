package com.pridarex.blackpink.songlyrics;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that are handed none.
 */
public class AudioplayerApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
