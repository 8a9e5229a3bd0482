package com.norvatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

	private HttpServer mServer;
	private HttpHost mHost;

	@Before
	public void startServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
			byte[] body = "line one\nline two".getBytes("UTF-8");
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
		assertEquals("line oneline two", ok.response);
		assertNull(ok.exception);

		for (int status : new int[] { 201, 404, 500 }) {
			Recorder failed = new Recorder();
			HttpManager.executeRequest(mHost, new HttpGet("/" + status), failed);
			assertNull(failed.response);
			assertEquals(status, ((HttpResponseException) failed.exception).getStatusCode());
		}
	}
}
