// Stand-in for Google sign-in (not served by any registry here). This device has no Google
// account, so nobody is signed in until a test signs one in with signInForTest.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public class GoogleSignIn {
    static GoogleSignInAccount signedIn;

    public static void signInForTest(GoogleSignInAccount account) {
        signedIn = account;
    }

    public static GoogleSignInClient a(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount a(Context context) {
        return signedIn;
    }

    public static boolean a(GoogleSignInAccount account, String[] scopes) {
        return account != null;
    }
}
