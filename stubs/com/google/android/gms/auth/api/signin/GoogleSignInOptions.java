package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's options (a sign-in service that can't be had here): only the
 * members LoginActivity calls. The host's sign-in screen decides what comes back.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
