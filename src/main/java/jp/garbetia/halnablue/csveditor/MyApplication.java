/*
 * Stores the running Application in a static field during onCreate, so other code can fetch it
 * through getInstance.
 */
package jp.garbetia.halnablue.csveditor;

import android.app.Application;

public class MyApplication extends Application {

    private static MyApplication instance = null;
    public static MyApplication getInstance() {
        // Calls made before onCreate has run throw instead of returning null.
        if (instance == null) {
            throw new RuntimeException("instance is not created");
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }
}
