// Stand-in for Sign in with Google's GetSignInWithGoogleOption: the server client id and nonce
// that the ID token is to carry.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
    private final String serverClientId, nonce;

    private GetSignInWithGoogleOption(String serverClientId, String nonce) { this.serverClientId = serverClientId; this.nonce = nonce; }
    public String getServerClientId() { return serverClientId; }
    public String getNonce() { return nonce; }

    public static final class Builder {
        private final String serverClientId;
        private String nonce;

        public Builder(String serverClientId) { this.serverClientId = serverClientId; }
        public Builder setNonce(String nonce) { this.nonce = nonce; return this; }
        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(serverClientId, nonce); }
    }
}
