/*
 * Runs Google sign-in through the AndroidX Credential Manager for a Godot game: sign_in requests a
 * Google ID token for the given server client id and nonce, and the result comes back as
 * sign_in_completed with the token or sign_in_failed with an error code, both emitted on the
 * render thread. Request state is read and written on the UI thread, where both the request start
 * and the credential callbacks run. Only one request is live at a time: a new sign_in or
 * cancel_sign_in cancels the pending one, and callbacks for a request that is no longer active are
 * dropped.
 */
package com.alvavo.auth;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/** Google sign-in through the AndroidX Credential Manager. */
public final class RezorGoogle extends GodotPlugin {
    /**
     * Id of the live request, empty when none; callbacks compare against it to discard superseded
     * results.
     */
    private String activeRequest = "";
    /**
     * Cancellation handle of the live request, cancelled and cleared together with activeRequest.
     */
    private CancellationSignal pending;

    public RezorGoogle(Godot godot) { super(godot); }
    @Override public String getPluginName() { return "RezorGoogle"; }
    @Override public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> signals = new HashSet<>();
        signals.add(new SignalInfo("sign_in_completed", String.class, String.class));
        signals.add(new SignalInfo("sign_in_failed", String.class, String.class));
        return signals;
    }

    @UsedByGodot public void sign_in(final String serverClientId, final String nonce, final String requestId) {
        Activity activity = getActivity();
        // Without an activity the request fails at once, from the caller's thread.
        if (activity == null) { reportError(requestId, "google_platform_unavailable"); return; }

        /* The credential request is started on the UI thread. */
        activity.runOnUiThread(() -> {
            // Cancels any earlier request before this one becomes active, so its late callbacks no
            // longer match and are ignored.
            cancelOnUiThread();
            activeRequest = requestId;
            pending = new CancellationSignal();
            try {
                GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(serverClientId).setNonce(nonce).build();
                GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
                CredentialManager.create(activity).getCredentialAsync(
                    activity, request, pending, activity::runOnUiThread,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override public void onResult(GetCredentialResponse result) {
                            if (!requestId.equals(activeRequest)) return;
                            activeRequest = ""; pending = null;
                            try {
                                Credential credential = result.getCredential();
                                // Only a custom credential of the Google ID token type is
                                // accepted; anything else is reported as invalid_google_token.
                                if (!(credential instanceof CustomCredential)
                                    || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                                    reportError(requestId, "invalid_google_token"); return;
                                }
                                String token = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
                                getGodot().runOnRenderThread(() -> emitSignal("sign_in_completed", requestId, token));
                            } catch (Exception error) { reportError(requestId, "invalid_google_token"); }
                        }
                        @Override public void onError(GetCredentialException error) {
                            if (!requestId.equals(activeRequest)) return;
                            activeRequest = ""; pending = null;
                            // A user cancellation maps to google_cancelled; every other credential
                            // error maps to google_native_failed.
                            reportError(requestId, error instanceof GetCredentialCancellationException
                                ? "google_cancelled" : "google_native_failed");
                        }
                    });
            } catch (Exception error) { cancelOnUiThread(); reportError(requestId, "google_native_failed"); }
        });
    }

    @UsedByGodot public void cancel_sign_in() {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(this::cancelOnUiThread);
    }

    private void cancelOnUiThread() {
        activeRequest = "";
        if (pending != null) pending.cancel();
        pending = null;
    }

    private void reportError(String requestId, String code) {
        getGodot().runOnRenderThread(() -> emitSignal("sign_in_failed", requestId, code));
    }
}
