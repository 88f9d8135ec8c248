package com.alvavo.updater;

public final class R {
	private R() {}
}
