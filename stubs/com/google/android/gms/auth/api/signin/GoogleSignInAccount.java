// Stand-in for Google sign-in (not served by any registry here): a signed-in Google account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
}
