// Stand-in for AndroidX Credential Manager's CustomCredential: a credential of a provider's own type.
package androidx.credentials;

import android.os.Bundle;

public final class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) { super(type, data); }
}
