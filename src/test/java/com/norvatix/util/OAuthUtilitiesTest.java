/*
 * Tests that OAuthUtilities.sign adds an oauth_signature query parameter that matches an HMAC-SHA1
 * signature recomputed here, both for a GET without a query and for a POST with one. They also
 * check that signing keeps the request's HTTP method.
 */
package com.norvatix.util;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.net.Uri;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthUtilitiesTest {

	private static final HttpHost HOST = new HttpHost("m.server.example", 80);

	/** Checks the signature as the server does: HMAC-SHA1 of method, URL and sorted parameters. */
	private static void assertSigned(String method, HttpUriRequest signed) throws Exception {
		Uri uri = Uri.parse(signed.getURI().toString());
		Map<String, String> params = new TreeMap<String, String>();
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
		// The signature is removed before the base string is built, because it cannot sign itself.
		// The TreeMap keeps the remaining names in sorted order, so the order sign writes them in
		// does not matter.
		String signature = params.remove("oauth_signature");
		StringBuilder pairs = new StringBuilder();
		for (Map.Entry<String, String> pair : params.entrySet()) {
			pairs.append(pairs.length() == 0 ? "" : "&").append(pair.getKey()).append("=").append(pair.getValue());
		}
		// Only a fixed scheme and host plus the path go into the URL part, so neither the query
		// nor port 80 does. For example, /phone/channels gives
		// GET&http%3A%2F%2Fm.server.example%2Fphone%2Fchannels&… followed by the encoded pairs.
		String base = method + "&" + Uri.encode("http://m.server.example" + uri.getPath()) + "&" + Uri.encode(pairs.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the consumer secret, then '&', then nothing, which is an empty token secret.
		mac.init(new SecretKeySpec("YOUR_CONSUMER_SECRET&".getBytes(), "HmacSHA1"));
		assertEquals(new String(Base64.encodeBase64(mac.doFinal(base.getBytes()))), signature);
		assertEquals(method, signed.getMethod());
	}

	@Test
	public void requestWithoutQueryStringIsSigned() throws Exception {
		assertSigned("GET", OAuthUtilities.sign(HOST, new HttpGet("http://m.server.example/phone/channels")));
	}

	@Test
	public void postIsSignedAsAPost() throws Exception {
		assertSigned("POST", OAuthUtilities.sign(HOST, new HttpPost("http://m.server.example/phone/channels?page=2")));
	}
}
