// Stand-in for Google sign-in (not served by any registry here): the options for a Play Games
// sign-in, and the scopes they ask for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions o = new GoogleSignInOptions(new String[] {"games_lite"});

    private final String[] scopes;

    private GoogleSignInOptions(String[] scopes) {
        this.scopes = scopes;
    }

    public String[] W() {
        return scopes;
    }
}
