/*
 * Application subclass that only calls the platform's default startup in onCreate.
 */
package com.ralvavan.rskompas;

import android.app.Application;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
