// Stand-in for Google sign-in (a sign-in service, not rebuilt): status codes of a failed sign-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {
    public static final int SIGN_IN_CANCELLED = 12501;
}
