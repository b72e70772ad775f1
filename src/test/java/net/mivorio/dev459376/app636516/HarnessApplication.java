package net.mivorio.dev459376.app636516;

import android.app.Application;

/**
 * Test harness: the application Robolectric creates before each test (robolectric.properties). Each
 * test is a new process, so it starts with the app's static fields as they first were.
 */
public class HarnessApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Harness.freshStatics();
    }
}
