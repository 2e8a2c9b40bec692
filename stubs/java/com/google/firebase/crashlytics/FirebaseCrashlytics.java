// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), Google's hosted crash-report
// service, which can't be reached here: the user id is written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        Log.i("FirebaseCrashlytics", "user " + id);
    }
}
