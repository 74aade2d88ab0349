/*
 * Stores the application context when Android creates the app, so static helpers such as AppUtils
 * and Prefs can reach it.
 */
package org.belrito.iris;

import android.app.Application;

import org.belrito.iris.util.AppUtils;

/**
 * The app's Application, named in the manifest: hands its context to AppUtils when Android
 * creates it.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.setAppContext(this);
    }
}
