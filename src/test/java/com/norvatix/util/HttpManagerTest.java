/*
 * Checks HttpManager against a local HttpServer that takes the response status from the request
 * path, so "/404" answers 404. Recorder captures what the handler receives. The tests check that
 * only status 200 reaches handleResponse, that failed responses release their pooled connections,
 * and that HttpTask reads the body on its background thread before onPostExecute runs.
 */
package com.norvatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.norvatix.TestSupport;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

	private HttpServer mServer;
	private HttpHost mHost;

	@Before
	public void startServer() throws IOException {
		// Port 0 picks a free port, which is read back into mHost below.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			// The path after the slash is the status code; a path that is not a number would
			// throw.
			int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
			byte[] body = "line one\nline two".getBytes("UTF-8");
			// Every status gets the same two-line body, so failed responses also carry a body that
			// must be released.
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		mServer.start();
		mHost = new HttpHost("127.0.0.1", mServer.getAddress().getPort());
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	private static class Recorder implements HttpManager.ResponseHandler {
		String response;
		Exception exception;

		@Override
		public void handleResponse(String response) {
			this.response = response;
		}

		@Override
		public void handleException(Exception exception) {
			this.exception = exception;
		}
	}

	@Test
	public void onlyStatus200ReachesTheResponseHandler() throws IOException {
		Recorder ok = new Recorder();
		HttpManager.executeRequest(mHost, new HttpGet("/200"), ok);
		// The handler's text arrives with the line break removed, as the expected value shows.
		assertEquals("line oneline two", ok.response);
		assertNull(ok.exception);

		// 201 is a success status in HTTP, yet it reaches handleException with its code, just like
		// the error statuses.
		for (int status : new int[] { 201, 404, 500 }) {
			Recorder failed = new Recorder();
			HttpManager.executeRequest(mHost, new HttpGet("/" + status), failed);
			assertNull(failed.response);
			assertEquals(status, ((HttpResponseException) failed.exception).getStatusCode());
		}
	}

	@Test
	public void failedResponsesGiveTheirConnectionBack() throws Exception {
		// More failures in a row than the pool keeps connections to one server.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// Runs on another thread so that a hang from an unreleased connection ends as a
			// TimeoutException at get, not as a stuck test.
			executor.submit(() -> {
				for (int i = 0; i < 3; i++) {
					try {
						// Each exception for a non-200 status must leave the connection reusable
						// for the next round.
						HttpManager.responseAsString(HttpManager.execute(mHost, new HttpGet("/404")));
					} catch (HttpResponseException e) {
						assertEquals(404, e.getStatusCode());
					}
				}
				return null;
			}).get(20, TimeUnit.SECONDS);
		} finally {
			// Interrupts the worker if the wait ended early.
			executor.shutdownNow();
		}
	}

	@Test
	public void httpTaskReadsTheBodyBeforeTheUiThreadGetsIt() {
		Recorder recorder = new Recorder();
		boolean[] unread = { true };
		new HttpManager.HttpTask(mHost, recorder) {
			@Override
			protected void onPostExecute(HttpResponse result) {
				// isStreaming returning false means the entity was read into memory before the UI
				// thread received it.
				unread[0] = result.getEntity().isStreaming();
				super.onPostExecute(result);
			}
		}.execute(new HttpGet("/200"));
		// The handler is called from onPostExecute, once the main looper runs the posted result.
		assertTrue(TestSupport.waitFor(() -> recorder.response != null));
		assertFalse(unread[0]);
		assertEquals("line oneline two", recorder.response);
	}
}
