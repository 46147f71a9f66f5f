// Stand-in for Google sign-in (no sign-in service here): reads a sign-in screen's result, which
// succeeds only with an account signed in, and otherwise fails with no message.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class Auth {
    /**
     * The data intent is ignored; the real API reads the result from it.
     */
    public static final GoogleSignInApi GoogleSignInApi = data -> {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        return new GoogleSignInResult(account, account != null ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
    };
}
