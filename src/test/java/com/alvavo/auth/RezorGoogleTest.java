/*
 * Checks the RezorGoogle plugin's sign-in under GodotHost. With a Google account on the device,
 * sign_in answers with its request id and a JWT-shaped token whose payload carries the client id
 * as aud, the nonce and the account email. Without an account it fails, and requests cancelled by
 * cancel_sign_in or replaced by a newer sign_in print nothing.
 */
package com.alvavo.auth;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.alvavo.GodotHost;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RezorGoogleTest {
    private final GodotHost host = new GodotHost();

    @Before public void start() throws Exception { host.start(); }

    @Test public void signInCompletesWithTheTokenOfTheAccountOnTheDevice() throws Exception {
        host.step("google_account", "player@example.com");
        host.step("RezorGoogle", "sign_in", "client-1", "nonce-1", "s1");
        JSONArray signal = host.signal(0, "RezorGoogle.sign_in_completed");
        assertEquals("s1", signal.getString(0));
        // The token's second dot-separated part is URL-safe Base64 JSON, and decoding it exposes
        // the claims.
        JSONObject claims = new JSONObject(new String(Base64.decode(signal.getString(1).split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(List.of("client-1", "nonce-1", "player@example.com"), List.of(claims.getString("aud"), claims.getString("nonce"), claims.getString("email")));
    }

    @Test public void signInFailsWithoutAccountAndCancelledOrReplacedRequestsStaySilent() throws Exception {
        host.step("RezorGoogle", "sign_in", "client-1", "nonce-1", "s1");
        host.step("google_account", "player@example.com");
        // call skips settle, so s2 is still pending when cancel_sign_in arrives, and s3 is
        // likewise still pending when s4 replaces it.
        host.call("RezorGoogle", "sign_in", "client-1", "nonce-2", "s2");
        host.step("RezorGoogle", "cancel_sign_in");
        host.call("RezorGoogle", "sign_in", "client-1", "nonce-3", "s3");
        host.step("RezorGoogle", "sign_in", "client-1", "nonce-4", "s4");
        assertEquals(2, host.output.size());
        assertEquals("signal RezorGoogle.sign_in_failed [\"s1\",\"google_native_failed\"]", host.output.get(0));
        assertEquals("s4", host.signal(1, "RezorGoogle.sign_in_completed").getString(0));
    }
}
