// Stand-in for AndroidX Credential Manager's CredentialManager, with the device's credential
// provider: for Sign in with Google it answers with the first Google account on the device (an
// android.accounts.Account of type "com.google") and an ID token built, not signed, from that
// account, the request's server client id and its nonce. Answers come through the given executor
// after the call returns.
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class CredentialManager {
    private CredentialManager() {}
    public static CredentialManager create(Context context) { return new CredentialManager(); }

    /**
     * Unlike the real manager, which shows the provider's account picker, this stub asks nothing:
     * it takes the first "com.google" account and casts the first option to
     * GetSignInWithGoogleOption, so any other option type throws.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancellation != null && cancellation.isCanceled()) {
                executor.execute(() -> callback.onError(new GetCredentialCancellationException("Sign-in cancelled")));
                return;
            }
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            GetSignInWithGoogleOption option = (GetSignInWithGoogleOption) request.getCredentialOptions().get(0);
            if (accounts.length == 0) {
                executor.execute(() -> callback.onError(new GetCredentialException("No Google account on this device")));
                return;
            }
            Bundle data = new Bundle();
            data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken(accounts[0].name, option));
            Credential credential = new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        });
    }

    /** A JSON Web Token with no signature: header and claims, Base64url-encoded. */
    private static String idToken(String email, GetSignInWithGoogleOption option) {
        try {
            String claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", option.getServerClientId())
                .put("email", email).put("nonce", option.getNonce()).toString();
            // The token's alg is none and its signature empty, where a real Google ID token is
            // signed by Google.
            return encode("{\"alg\":\"none\"}") + "." + encode(claims) + ".";
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
