// Stand-in for AndroidX Credential Manager's GetCredentialException: a sign-in that gave no credential.
package androidx.credentials.exceptions;

/**
 * Concrete here; AndroidX's is abstract and carries a type.
 */
public class GetCredentialException extends Exception {
    public GetCredentialException(String message) { super(message); }
}
