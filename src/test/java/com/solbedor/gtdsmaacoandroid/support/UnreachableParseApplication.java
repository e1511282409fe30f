package com.solbedor.gtdsmaacoandroid.support;

import android.app.Application;

import com.parse.Parse;

/**
 * The app with a Parse backend that refuses every call (the vehicle stand-in answers 404 there),
 * for the paths taken when the backend fails.
 */
public class UnreachableParseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this).server("http://localhost:8092/parse/").build());
    }
}
