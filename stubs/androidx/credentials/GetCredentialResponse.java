// Stand-in for AndroidX Credential Manager's GetCredentialResponse: the credential that the provider gave.
package androidx.credentials;

public final class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) { this.credential = credential; }
    public Credential getCredential() { return credential; }
}
