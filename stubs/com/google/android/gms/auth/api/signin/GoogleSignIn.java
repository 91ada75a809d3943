// Stand-in for Google sign-in (a sign-in service, not rebuilt). The sign-in intent (action
// ACTION_SIGN_IN) is answered by the host: its result Intent carries the account as EXTRA_EMAIL,
// EXTRA_GIVEN_NAME, EXTRA_FAMILY_NAME, EXTRA_PHOTO_URL and EXTRA_ID_TOKEN, or EXTRA_STATUS_CODE for
// a failure; a result without an account is a cancelled sign-in. The account's ID token has the
// JWT form: a base64url JSON header and payload (email, given_name, family_name, picture), then
// EXTRA_ID_TOKEN as its signature part; without EXTRA_ID_TOKEN there is no token. The last
// signed-in account is kept for this process.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_GIVEN_NAME = "given_name";
    public static final String EXTRA_FAMILY_NAME = "family_name";
    public static final String EXTRA_PHOTO_URL = "photo_url";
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
            lastAccount = new GoogleSignInAccount(email, idToken(data, email));
            source.setResult(lastAccount);
        } else {
            int code = data == null ? GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                    : data.getIntExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
            source.setException(new ApiException(code, "Sign-in failed"));
        }
        return source.getTask();
    }

    private static String idToken(Intent data, String email) {
        String signature = data.getStringExtra(EXTRA_ID_TOKEN);
        if (signature == null) return null;
        JSONObject payload = new JSONObject();
        try {
            payload.put("email", email)
                    .putOpt("given_name", data.getStringExtra(EXTRA_GIVEN_NAME))
                    .putOpt("family_name", data.getStringExtra(EXTRA_FAMILY_NAME))
                    .putOpt("picture", data.getStringExtra(EXTRA_PHOTO_URL));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + "." + signature;
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
