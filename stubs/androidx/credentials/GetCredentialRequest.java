// Stand-in for AndroidX Credential Manager's GetCredentialRequest: the options that a sign-in asks for.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    private final List<CredentialOption> credentialOptions;

    private GetCredentialRequest(List<CredentialOption> options) { credentialOptions = options; }
    public List<CredentialOption> getCredentialOptions() { return credentialOptions; }

    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) { options.add(option); return this; }
        /**
         * Accepts an empty option list, which AndroidX's request rejects.
         */
        public GetCredentialRequest build() { return new GetCredentialRequest(options); }
    }
}
