package com.norvatix.util;

import android.net.Uri;
import android.util.Log;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Utility class to sign http requests with OAuth (HMAC-SHA1).
 */
public class OAuthUtilities {

	private static final String TAG = OAuthUtilities.class.getSimpleName();

	private static final String OAUTH_SIGNATURE_METHOD = "HMAC-SHA1";

	/**
	 * The HMAC key is the percent-encoded consumer secret followed by "&", with no token secret
	 * after it.
	 */
	private static final String OAUTH_CONSUMER_SECRET = Uri.encode("YOUR_CONSUMER_SECRET")+"&";
	private static final String OAUTH_VERSION = "1.0";
	private static final String OAUTH_CONSUMER_KEY = "YOUR_CONSUMER_KEY";

	/**
	 * Add an OAuth Authorization header to the request.
	 */
	public static void addAuthorization(HttpGet get,Map<String, String> params, String sig) {
		// The signature is passed separately because it is not one of the entries in params.
		StringBuilder header = new StringBuilder("OAuth realm=\"\"");
		header.append(", oauth_consumer_key=\"" + params.get("oauth_consumer_key")+ "\"")
		.append(", oauth_nonce=\"" + params.get("oauth_nonce") + "\"")
		.append(", oauth_timestamp=\""+ params.get("oauth_timestamp")
		+ "\"").append(", oauth_signature_method=\"" +
				params.get("oauth_signature_method")
				+ "\"")
				.append(", oauth_version=\"" + params.get("oauth_version") + "\"").append(
				", oauth_signature=\"" + sig + "\"");
		get.addHeader("Authorization", header.toString());
	}

	private static void addQueryStringParams(HttpUriRequest get,
			Map<String, String> parameters) {
		URI uri = get.getURI();
		// Pairs are split at the first "=" only, so a value containing "=" stays whole, and a name
		// without "=" gets an empty value. Values keep their raw percent-encoded form. A request
		// with no query string has no pairs to add.
		if (uri.getRawQuery() == null) {
			return;
		}
		for (String part : uri.getRawQuery().split("&")) {
			String[] parts = part.split("=", 2);
			if (parts.length != 2) {
				parameters.put(parts[0], "");
			} else {
				parameters.put(parts[0], parts[1]);
			}
		}
	}
	/**
	 * Generate a random value.
	 */
	private static String createNonce() {
		UUID uid = UUID.randomUUID();
		return uid.toString().toUpperCase();
	}

	private static HttpUriRequest createSignedRequest(HttpUriRequest httpReq, 
			Map<String, String> oauthParams, String signature) {

		Uri.Builder builder = new Uri.Builder();
		// Only the path is copied; the query is rebuilt from oauthParams, which already holds the
		// original query pairs.
		String path = httpReq.getURI().getPath();
		builder.path(path);

		for (String key : oauthParams.keySet()) {
			// Values are decoded first because appendQueryParameter encodes them again; passing
			// them raw would encode them twice.
			builder.appendQueryParameter(key,Uri.decode(oauthParams.get(key)));
		}

		builder.appendQueryParameter("oauth_signature", signature);

		Uri uri = builder.build();

		HttpUriRequest signedRequest;

		if (httpReq.getMethod().equals("GET")) {
			signedRequest = new HttpGet(uri.toString());
		} else if (httpReq.getMethod().equals("POST")) {
			signedRequest = new HttpPost(uri.toString());
		} else {
			throw new UnsupportedOperationException(
					"We only support GET and POST, this request is a "
							+ httpReq.getMethod().toString());
		}
		return signedRequest;
	}

	/**
	 * Generate a timestamp used for the OAuth request.
	 */
	private static String createTimestamp() {
		// Seconds since the epoch, not milliseconds.
		return Long.toString(System.currentTimeMillis() / 1000);
	}

	private static Map<String, String> oAuthParameters() {
		// TreeMap keeps the keys sorted, so parametersToString emits them in the sorted order the
		// base string needs, query parameters included.
		Map<String, String> oauthParams = new TreeMap<String, String>();
		oauthParams.put("oauth_consumer_key", OAUTH_CONSUMER_KEY);
		oauthParams.put("oauth_signature_method", OAUTH_SIGNATURE_METHOD);
		oauthParams.put("oauth_version", OAUTH_VERSION);

		String nonce = createNonce();
		oauthParams.put("oauth_nonce", nonce);

		String timestamp = createTimestamp();
		oauthParams.put("oauth_timestamp", timestamp);

		return oauthParams;
	}

	private static String parametersToString(Map<String, String> oAuthParams) {
		StringBuilder postBodyB = new StringBuilder();
		for (String key : oAuthParams.keySet()) {
			postBodyB.append(key).append("=").append(oAuthParams.get(key))
			.append("&");
		}
		// Drops the trailing "&". The map is never empty, since oAuthParameters always puts five
		// entries.
		postBodyB.deleteCharAt(postBodyB.length() - 1);
		return postBodyB.toString();
	}
	/**
	 * Compute the HMAC-SHA1 signature of the given base string, or null on failure.
	 */
	private static String sign(String sbs) {
		String sig = null;
		try {
			SecretKeySpec key = null;
			byte[] keyBytes = OAUTH_CONSUMER_SECRET.getBytes();

			key = new SecretKeySpec(keyBytes, "HmacSHA1");

			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);

			// hash it, base64 it, change it to string and return.
			sig = new String(Base64.encodeBase64(mac.doFinal(sbs.getBytes())));
		} catch (Exception e) {
			Log.e(TAG, "Could not sign request", e);
		}
		return sig;
	}
	/**
	 * Generate a signed copy of the request with the OAuth parameters in its query string.
	 */
	public static HttpUriRequest sign(HttpHost host, HttpUriRequest httpReq) {
		Map<String, String> oauthParams = oAuthParameters();
		addQueryStringParams(httpReq, oauthParams);

		String paramsString = parametersToString(oauthParams);
		String sbs = stringToSign(host, httpReq, paramsString);
		String signature = sign(sbs);

		return createSignedRequest(httpReq, oauthParams, signature);
	}

	private static String stringToSign(HttpHost host, HttpUriRequest httpReq,
			String paramsString) {
		String hostname = host.getHostName();
		String path = httpReq.getURI().getPath();
		String uri = "http://" + hostname + path;
		// Uri.encode also escapes ":" and "/", so the whole URL becomes one base-string component.
		uri = Uri.encode(uri);
		String paramsE = Uri.encode(paramsString);
		// The base string is method, encoded URL and encoded sorted parameters, joined by "&".
		return httpReq.getMethod() + "&" + uri + "&" + paramsE;
	}
}
