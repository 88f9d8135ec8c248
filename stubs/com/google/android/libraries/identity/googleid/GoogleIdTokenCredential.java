// Stand-in for Sign in with Google's GoogleIdTokenCredential: reads the ID token back from a
// credential's data.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";
    private final String idToken;

    private GoogleIdTokenCredential(String idToken) { this.idToken = idToken; }
    public String getIdToken() { return idToken; }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String token = data.getString(BUNDLE_KEY_ID_TOKEN);
        // Throws IllegalArgumentException here, where the Sign in with Google library throws
        // GoogleIdTokenParsingException.
        if (token == null) throw new IllegalArgumentException("No ID token");
        return new GoogleIdTokenCredential(token);
    }
}
