// Stand-in for Firebase Crashlytics: Robolectric does not run the manifest's FirebaseInitProvider, so the real
// library cannot start there. It keeps the collection switch that MyApplication sets and reports nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled;

    /**
     * Needs no FirebaseApp; the library throws when none is initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
