// Stand-in for Google sign-in (not served by any registry here): reads a sign-in screen's result,
// which succeeds only with an account signed in, and otherwise fails with no message.
package b.a.b.a.a.a.a_2;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

public class f {
    public static GoogleSignInResult a(Intent data) {
        GoogleSignInAccount account = GoogleSignIn.a((android.content.Context) null);
        return new GoogleSignInResult(account, new Status(null));
    }
}
