// Stand-in for Google sign-in (a sign-in service, not rebuilt). The sign-in intent (action
// ACTION_SIGN_IN) is answered by the host: its result Intent carries the account as EXTRA_EMAIL
// and EXTRA_ID_TOKEN, or EXTRA_STATUS_CODE for a failure; a result without an account is a
// cancelled sign-in. The last signed-in account is kept for this process.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_STATUS_CODE = "status_code";

    static volatile GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    /** Reads the result of the sign-in intent; the task is already complete. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email != null) {
            lastAccount = new GoogleSignInAccount(email, data.getStringExtra(EXTRA_ID_TOKEN));
            source.setResult(lastAccount);
        } else {
            int code = data == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                    : data.getIntExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
            source.setException(new ApiException(code, "Sign-in failed"));
        }
        return source.getTask();
    }
}
