package com.mm.android.avnetsdk.utilty;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sequence ids that match a request to its answer.
 */
public class SequenceHelper {
	private static final AtomicInteger m_nSequence = new AtomicInteger(0);

	public static int getNextID() {
		return m_nSequence.incrementAndGet() & 0x7fffffff;
	}
}
