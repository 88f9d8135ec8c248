// Stand-in for Google Play Billing's AccountIdentifiers: the account id that the game passed to a purchase.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) { this.obfuscatedAccountId = obfuscatedAccountId; }
    public String getObfuscatedAccountId() { return obfuscatedAccountId; }
}
