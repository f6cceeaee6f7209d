// Stand-in for Google Play services' GoogleSignInStatusCodes: the status codes of a sign-in.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    /** No account signed in to this app yet (silent sign-in needs the screen). */
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INTERNAL_ERROR = 8;
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {}
}
