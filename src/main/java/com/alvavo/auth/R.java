package com.alvavo.auth;

public final class R {
    private R() {}
}
