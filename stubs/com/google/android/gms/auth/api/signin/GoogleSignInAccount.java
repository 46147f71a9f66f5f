// Stand-in for Google sign-in (no sign-in service here): a signed-in Google account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
}
