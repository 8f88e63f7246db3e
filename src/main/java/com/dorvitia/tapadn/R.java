package com.dorvitia.tapadn;

/** Resources are not part of this no-resource plugin module. */
public final class R {
	private R() {
	}
}
