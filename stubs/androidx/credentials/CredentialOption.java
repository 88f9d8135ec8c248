// Stand-in for AndroidX Credential Manager's CredentialOption: what a request asks for.
package androidx.credentials;

/**
 * Empty here; AndroidX's CredentialOption also carries a type and request data.
 */
public abstract class CredentialOption {}
