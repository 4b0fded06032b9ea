/*
 * JUnit runs Host.start before each subclass test and Host.stop after it, even when the test
 * fails.
 */
package com.weldalin.client;

import org.junit.After;
import org.junit.Before;

/** A test of the app in its host: the host starts before each test and stops after it. */
public abstract class HostedTest {

	@Before
	public void startHost() throws Exception {
		Host.start();
	}

	@After
	public void stopHost() {
		Host.stop();
	}
}
