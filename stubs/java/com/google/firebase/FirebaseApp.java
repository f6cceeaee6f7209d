// Stand-in for Firebase's FirebaseApp: Firebase is not rebuilt here. One default app per process,
// made on first use as the real one is made at start-up.
package com.google.firebase;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {}

    public static synchronized FirebaseApp getInstance() {
        // The default app is made on first use here; Firebase throws IllegalStateException when no
        // default app has been initialized.
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
