package com.solbedor.gtdsmaacoandroid;

import android.app.Application;

import com.parse.Parse;

/**
 * Initialises Parse for the whole app. The application id and client key come from the manifest's
 * meta-data; the server address from the system property gtd.parse.server, pointing at this
 * machine by default.
 */
public class GTDApplication extends Application {

    public static final String PARSE_SERVER = System.getProperty("gtd.parse.server", "http://localhost:1337/parse/");

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this).server(PARSE_SERVER).build());
    }
}
