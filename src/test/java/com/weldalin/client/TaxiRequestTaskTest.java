/*
 * Robolectric tests of TaxiRequestTask. request() runs the task with a listener that writes "ok
 * <id>", "fail <message>" or "error" into outcome[0], and each test waits for that value. setUp
 * sets ProfiTaxiService as Global.mService, and one test replaces it with Host.PromptService.
 */
package com.weldalin.client;

import com.weldalin.client.asynctask.TaxiRequestTask;
import com.weldalin.client.service.ProfiTaxiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** TaxiRequestTask: sends a taxi request and reports the request id the server returns. */
@RunWith(RobolectricTestRunner.class)
public class TaxiRequestTaskTest extends HostedTest {
	/**
	 * It stays null until a callback fires, and JUnit makes a new instance for each test, so every
	 * test starts with null.
	 */
	private final String[] outcome = new String[1];

	@Before
	public void setUp() throws Exception {
		Global.mService = Robolectric.setupService(ProfiTaxiService.class);
	}

	@Test
	public void reportsTheRequestId() {
		request();
		// Besides the arguments of request(), the line carries 0,0 and unspecified, which
		// request() does not pass.
		assertEquals("taxi_request#44.4268,26.1025#0,0#Strada Teilor 12#unspecified#gate 2", Host.received("taxi_request"));
		Host.waitFor(() -> outcome[0] != null);
		assertEquals("ok 1", outcome[0]);
	}

	@Test
	public void aReplyBeforeTheWaitIsReported() {
		Global.mService = Robolectric.setupService(Host.PromptService.class);
		request();
		assertTrue(Host.waitFor(() -> outcome[0] != null));
		assertEquals("ok 1", outcome[0]);
	}

	@Test
	public void aReplyWithoutANumberIsAnError() throws Exception {
		ShadowLooper held = RegisterTest.holdRequests();
		// request_id#x has no number after '#', so the error callback is expected rather than
		// fail.
		request();
		// 0: any thread, as AsyncTask reuses its pool's threads
		RegisterTest.answer(held, 0, TaxiRequestTask.class.getName() + ".doInBackground", "request_id#x");
		Host.waitFor(() -> outcome[0] != null);
		assertEquals("error", outcome[0]);
	}

	private void request() {
		TaxiRequestTask task = new TaxiRequestTask(Host.app(), "44.4268,26.1025", "Strada Teilor 12", "gate 2", "");
		task.registerListener(new TaxiRequestTask.TaxiReqListener() {
			public void onReceiveOk(int orderId) {
				outcome[0] = "ok " + orderId;
			}

			public void onReceiveFail(String errorMsg) {
				outcome[0] = "fail " + errorMsg;
			}

			public void onErrorOccur() {
				outcome[0] = "error";
			}
		});
		task.execute();
	}
}
