/*
 * Checks that waitToBeFinished returns within five seconds when requestStop was called before it.
 */
package org.evdevia.fancymail.util;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ThreadStopperTest {

	@Test
	void untimedWaitReturnsOnceStopWasRequested() {
		final ThreadStopper stopper = new ThreadStopper();
		stopper.requestStop();

		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> stopper.waitToBeFinished());
	}
}
