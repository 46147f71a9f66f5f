// Stand-in for Google sign-in (no sign-in service here): what Auth.GoogleSignInApi offers.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
