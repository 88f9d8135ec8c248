// Stand-in for AndroidX Credential Manager's GetCredentialCancellationException: a sign-in cancelled before it ended.
package androidx.credentials.exceptions;

public final class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) { super(message); }
}
