// Stand-in for Google sign-in (not served by any registry here): the sign-in client. Its tasks
// complete at once against the account that GoogleSignIn holds.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import b.a.b.a.h.h;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    public Intent i() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public h<Void> j() {
        GoogleSignIn.signedIn = null;
        return new h<Void>(true, null);
    }

    public h<GoogleSignInAccount> k() {
        GoogleSignInAccount account = GoogleSignIn.signedIn;
        return new h<>(account != null, account);
    }
}
