/*
 * Sends HTTP requests through one shared Apache client, stamps each one with the same device and
 * app headers, and turns responses into strings. The execute overloads add the headers and pass
 * the request to the client. executeRequest runs a request synchronously and reports either the
 * body or the failure to a ResponseHandler. responseAsString accepts only status 200 and joins the
 * body's lines. HttpTask does the same work off the UI thread and delivers the result back on it.
 * All state is static and built once, when the class loads.
 */
package com.norvatix.util;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpManager {

	private static final String TAG = Util.generateTAG(HttpManager.class);
	
	/**
	 * Header names whose values are built once below and added by every execute overload.
	 */
	private static final String HEADER_BRAND = "X-Layar-Brand";
	private static final String HEADER_MODEL = "X-Layar-Model";
	private static final String HEADER_OS = "X-Layar-OS";
	private static final String HEADER_OS_VERSION = "X-Layar-OS-Version";
	private static final String HEADER_VERSION = "X-Layar-Version";
	
	/**
	 * Shared by all callers. Its thread-safe connection manager lets requests from several threads
	 * reuse pooled connections.
	 */
	private static final DefaultHttpClient sClient;
	
	private static final Header sBrand;
	private static final Header sModel;
	private static final Header sOs;
	private static final Header sOsVersion;
	private static final Header sVersion;
	
	static { 
		
		BasicHttpParams params = new BasicHttpParams();
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
		// Timeouts are in milliseconds: connecting may take up to 60000, and a read may wait up to
		// 20000 between incoming data.
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, true);
		
		// The user agent carries the Android release, brand and model, all read once at class
		// load.
		HttpProtocolParams.setUserAgent(params, "NorvaTix/0.9 Android/" + Build.VERSION.RELEASE + " (" + Build.BRAND + " " + Build.MODEL + ")");
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
        // HTTPS uses the port set in MyConfig.SSL_PORT.
        Scheme httpsScheme = new Scheme("https", SSLSocketFactory.getSocketFactory(), MyConfig.SSL_PORT);
        schemeRegistry.register(httpsScheme);	
        
        ThreadSafeClientConnManager manager =
                new ThreadSafeClientConnManager(params, schemeRegistry);		
		
		sClient = new DefaultHttpClient(manager, params);
		
		sBrand = new BasicHeader(HEADER_BRAND, Build.BRAND);
		// The model header takes Build.DEVICE, while the user agent uses Build.MODEL.
		sModel = new BasicHeader(HEADER_MODEL, Build.DEVICE);
		sOs = new BasicHeader(HEADER_OS, "Android");
		sOsVersion = new BasicHeader(HEADER_OS_VERSION, Build.VERSION.RELEASE);
		sVersion = new BasicHeader(HEADER_VERSION, MyConfig.VERSION);
		
	}
	
	/**
	 * For interface compliant with org.apache.http.client.HttpClient.
	 * 
	 * @param host
	 * @param request
	 * @return response
	 * @throws IOException
	 */
	public static HttpResponse execute(HttpHost host, HttpRequest request) throws IOException { 
		// addHeader appends rather than replaces, so a request object executed twice carries each
		// header twice.
		request.addHeader(sBrand);
		request.addHeader(sModel);
		request.addHeader(sOs);
		request.addHeader(sOsVersion);
		request.addHeader(sVersion);
		return sClient.execute(host, request);
	}
	
	/**
	 * For interface compliant with org.apache.http.client.HttpClient.
	 * 
	 * @param request
	 * @return response
	 * @throws IOException
	 */
	public static HttpResponse execute(HttpGet request) throws IOException { 
		request.addHeader(sBrand);
		request.addHeader(sModel);
		request.addHeader(sOs);
		request.addHeader(sOsVersion);
		request.addHeader(sVersion);
		return sClient.execute(request);
	}
	
	/**
	 * For interface compliant with org.apache.http.client.HttpClient.
	 * 
	 * @param request
	 * @return response
	 * @throws IOException
	 */
	public static HttpResponse execute(HttpHead request) throws IOException {
		request.addHeader(sBrand);
		request.addHeader(sModel);
		request.addHeader(sOs);
		request.addHeader(sOsVersion);
		request.addHeader(sVersion);
		return sClient.execute(request);
	}
	
	/**
	 * A non-200 status reaches handleException as an HttpResponseException. Any other exception
	 * also goes to handleException, including an IOException thrown by handleResponse itself, so a
	 * handler can see both calls for one request.
	 */
	public static void executeRequest(HttpHost host, HttpUriRequest request, ResponseHandler handler) throws IOException {
		
		boolean errors = false;
		HttpEntity entity = null;
		
		try {
			Util.debug(TAG, "#########request:"+request.getURI().toString());
			HttpResponse response = execute(host, request);
			entity = response.getEntity();
			
			// Throws HttpResponseException for any status but 200, so handleResponse below only
			// sees successful bodies.
			String result = responseAsString(response);
			
			Util.debug(TAG, "#########response:"+response.getEntity().getContentLength()+", "+result);
			
			handler.handleResponse(result);
		}
		catch (HttpResponseException e) {	
			errors = true;
			handler.handleException(e);
		}
		catch (Exception e) {
			handler.handleException(e);
		}
		finally { 
			if (errors) { 
				entity.consumeContent();
			}
		}
		
	}
	
	/**
	 * Callback pair that executeRequest calls on the calling thread and HttpTask calls on the UI
	 * thread.
	 */
	public interface ResponseHandler {
		
		public void handleResponse(String response) throws IOException;
		
		public void handleException(Exception exception);
		
	}
	
	public static String responseAsString(HttpResponse response) throws HttpResponseException, IOException {
		
		HttpEntity entity = response.getEntity();
		
		
		// Any status other than 200, including other 2xx codes, is a failure, and the body is not
		// read but consumed, which gives the connection back to the pool.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) { 
			if (entity != null) {
				entity.consumeContent();
			}
			throw new HttpResponseException(
					response.getStatusLine().getStatusCode(), 
					response.getStatusLine().getReasonPhrase());
		}
		
		final InputStreamReader reader = new InputStreamReader(entity.getContent(), "UTF-8");
		final BufferedReader buf = new BufferedReader(reader, 8192);
		final StringBuilder builder = new StringBuilder();
		
		String line;
        // readLine drops line terminators, so the lines are joined with nothing between them: a
        // body of "a\nb" comes back as "ab".
        while ( (line = buf.readLine()) != null) {
        	builder.append(line);
        }
        
        return builder.toString();
	}
	
	/**
	 * Convenience class for asynchronous HTTP requests.
	 * NOTE: If you want to use this class, make sure it's called from within the UI thread,
	 * or the response handler methods will throw a runtime exception!
	 * 
	 *
	 */
	public static class HttpTask extends AsyncTask<HttpRequest, Void, HttpResponse> {
		
		private HttpHost host;
		private ResponseHandler handler;
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order,
		 * first on the worker thread and then on the UI thread.
		 */
		private Exception lastException = null;
		
		public HttpTask(HttpHost host, ResponseHandler handler) { 
			this.host = host;
			this.handler = handler;
		}

		@Override
		protected HttpResponse doInBackground(HttpRequest... params) {
			HttpResponse response = null;
			try {
				// Only the first request passed to execute is sent, and any further ones are
				// ignored.
				HttpRequest r = params[0];
				response = HttpManager.execute(host, r);
				// The body is read here, off the UI thread; onPostExecute gets it from memory.
				if (response.getEntity() != null) {
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
			}
			catch (IOException e) { 
				// Only IOException is caught here. It is kept for onPostExecute, which treats a
				// null response as a failure.
				lastException = e;
				response = null;
			}

			return response;
		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			
			if (result == null) { 
				if(!isCancelled()) {
					handler.handleException(lastException);
				}
			}
			else {
				String response = null; 
				
				try {
					// A non-200 status surfaces here as HttpResponseException, which is an
					// IOException and so goes to the catch below.
					response = responseAsString(result);
					if (!isCancelled()){}
					handler.handleResponse(response);
				}
				catch (IOException e) {
					if (!isCancelled()){
						handler.handleException(e);
					}
				}
				
			}
			
		}	
		
	};
	
}
