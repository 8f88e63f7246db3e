package com.dorvitia.tapadn;

/** Package-private reward lifecycle state machine. */
class RewardGate<T> {
	T ad;
	boolean showIssued;
	boolean cancelled;
	boolean closed;

	/** 0 = duplicate, 1 = newly selected, -1 = discard replacement/callback after cancellation. */
	int select(T candidate) {
		if (ad == candidate) {
			return 0;
		}
		if (ad == null && !cancelled) {
			ad = candidate;
			return 1;
		}
		return -1;
	}

	/** Turn a cached ad into the one shown instance for the request. */
	boolean beginShow(T candidate) {
		if (cancelled || showIssued || ad != candidate) {
			return false;
		}
		showIssued = true;
		return true;
	}

	/** A failed video counts as closed, so the request may be released. */
	void videoFailed() {
		closed = true;
	}

	/**
	 * Releasable if no show started, or the shown ad closed or failed.
	 */
	boolean canRelease() {
		return !showIssued || closed;
	}
}
