// Stand-in for Google sign-in (no sign-in service here). This device has no Google account, so
// nobody is signed in until a test signs one in with signInForTest.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

public class GoogleSignIn {
    static GoogleSignInAccount signedIn;

    public static void signInForTest(GoogleSignInAccount account) {
        signedIn = account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        // Scopes are ignored here; the real method checks that each one was granted.
        return account != null;
    }
}
