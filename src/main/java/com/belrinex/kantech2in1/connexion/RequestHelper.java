package com.belrinex.kantech2in1.connexion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;


import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class RequestHelper {

	public static String TAG = "RequestHelper";

	/**
	 * Refine if the client has connexion.
	 * 
	 * @param ctx
	 *            the application context.
	 * @return true if has network connexion, false otherwise.
	 */
	public static boolean hasConnexion(Context ctx) {
		// getActiveNetworkInfo gives null when there is no default network. Any non-null network
		// counts as a connection here, whatever its state.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Get the client side http client
	 * 
	 * @return http client of all https or http urls.
	 */
	public static HttpClient getNewHttpClient() {
		// The client is never null. If the configured build throws, a plain DefaultHttpClient is
		// returned, without the timeouts and charset set below.
		DefaultHttpClient client = null;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// Both limits are 10000 ms, that is 10 seconds to open the connection and 10 seconds
			// of silence while reading.
			final int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			final int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// Each request method calls this for a fresh client, so connections are not shared
			// between requests.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}

	/**
	 * Execute the DELETE request to the server.
	 * 
	 * @param url
	 *            the server and the service name.
	 * @param input
	 *            the request content, usually the elements required by the
	 *            request.
	 * @return the response body of the request, which usually contains the
	 *         result string from the server.
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static ResponseBody requestDelete(String url, String input)
			throws IllegalStateException, IOException, URISyntaxException {
		Log.i(TAG, url + "?" + input);
		HttpClient client = getNewHttpClient();
		HttpDelete urlMethod = new HttpDelete();
		urlMethod.setURI(new URI(url + "?" + input));
		HttpResponse response = client.execute(urlMethod);
		Log.d(TAG, response.getStatusLine().toString() + ", " + response.getEntity());
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			InputStream instream = entity.getContent();
			// The caller reads the body from the live response stream. When the response carries
			// no entity, null is returned whatever the status was.
			return new ResponseBody(response.getStatusLine().getStatusCode(), instream);
		}
		return null;
	}

	/**
	 * Execute the GET request to the server.
	 * 
	 * @param url
	 *            the server and the service name.
	 * @return the response body of the response, which usually contains the
	 *         result string from the server.
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static ResponseBody requestGet(String url) throws IllegalStateException, IOException, URISyntaxException {
		// the query may carry credentials, so it is left out of the log
		int queryStart = url.indexOf('?');
		Log.i(TAG, queryStart == -1 ? url : url.substring(0, queryStart));
		HttpClient client = getNewHttpClient();
		HttpGet urlMethod = new HttpGet();
		urlMethod.setURI(new URI(url));
		HttpResponse response = client.execute(urlMethod);
		Log.d(TAG, response.getStatusLine().toString() + ", " + response.getEntity());
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			InputStream instream = entity.getContent();
			return new ResponseBody(response.getStatusLine().getStatusCode(), instream);
		}
		return null;
	}

	/**
	 * Execute the GET request to the server.
	 * 
	 * @param url
	 *            the server and the service name.
	 * @param input
	 *            the request content, usually the elements required by the
	 *            request.
	 * @return the response body of the request, which usually contains the
	 *         result string from the server.
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static ResponseBody requestGet(String url, String input)
			throws IllegalStateException, IOException, URISyntaxException {
		// A "?" is always added, so an empty input gives a URL ending in "?".
		String urlEntier = url + "?" + input;
		return requestGet(urlEntier);
	}

	/**
	 * Execute the PUT request to the server.
	 * 
	 * @param url
	 *            the server and the service name.
	 * @param input
	 *            the request content, usually the elements required by the
	 *            request.
	 * @return the response of the request, which usually contains the result
	 *         string from the server.
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static ResponseBody requestPut(String url, String input)
			throws IllegalStateException, IOException, URISyntaxException {
		Log.d(TAG, url + "?" + input);
		HttpClient http = getNewHttpClient();
		// The PUT has no body. All of the input goes in the query string.
		HttpPut put = new HttpPut(url + "?" + input);
		HttpResponse response = http.execute(put);
		Log.d(TAG, response.getStatusLine().toString());
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			InputStream instream = entity.getContent();
			return new ResponseBody(response.getStatusLine().getStatusCode(), instream);
		}
		return null;
	}

	/**
	 * Execute the POST request to the server with the xml as body.
	 * 
	 * @param url
	 *            State the network address of the target data.
	 * @param xml
	 *            Xml data to report.
	 * @return [ResponseBody] ResponseBody Return obtained response.
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static ResponseBody requestPost(String url, String xml) throws ClientProtocolException, IOException {

		Log.d(TAG, url);
		// log the xml in chunks of 4000 characters
		int start = 0;
		int end;
		// Example: 9000 characters are logged as 0-4000 and 4000-8000 in the loop, then 8000-9000
		// after it. At 4000 characters or fewer the loop is skipped and one line holds everything.
		// Empty xml logs one empty line.
		for (end = Math.min(4000, xml.length()); end != xml.length(); end = Math.min(start + 4000, xml.length())) {
			Log.d(TAG, xml.substring(start, end));
			start = end;
		}
		Log.d(TAG, xml.substring(start, end));
		HttpClient http = getNewHttpClient();
		HttpPost post = new HttpPost(url);
		StringEntity se = new StringEntity(xml, HTTP.UTF_8);
		// This replaces the "text/plain; charset=UTF-8" type set by the constructor. The bytes
		// stay UTF-8, but the header carries no charset.
		se.setContentType("text/xml");
		post.setEntity(se);
		HttpResponse response = http.execute(post);
		Log.d(TAG, response.getStatusLine().toString() + ", " + response.getEntity());
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			InputStream instream = entity.getContent();
			return new ResponseBody(response.getStatusLine().getStatusCode(), instream);
		}
		return null;
	}

	/**
	 * Sends the bytes as a raw POST body with no content type set. Unlike the other methods it
	 * never returns null: it reads the whole response into memory.
	 */
	public static ResponseBody postPhoto(String url, byte[] photoData) throws ClientProtocolException, IOException {
		Log.d(TAG, url);
		URL url1;
		HttpURLConnection conn;
		url1 = new URL(url);

		conn = (HttpURLConnection) url1.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		// Only the connect phase is bounded, at 10 seconds. No read timeout is set here.
		conn.setConnectTimeout(10000);

		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

		dos.write(photoData);
		// HttpURLConnection throws IOException here for error statuses such as 404 or 500, so
		// those never reach the returned ResponseBody.
		InputStream is = conn.getInputStream();

		StringBuffer b = new StringBuffer();
		while (true) {
			int ch = is.read();
			if (ch != -1) {
				// Each byte becomes the char of the same value, which is the ISO-8859-1 mapping.
				// Encoding with ISO-8859-1 on return therefore gives back the exact bytes
				// received. In the log, multi-byte text shows as separate characters.
				b.append((char) ch);
			} else {
				break;
			}
		}

		String jString = b.toString();
		Log.i("Response", jString);
		dos.close();
		// The stream has been read to its end above, so what was read is handed on.
		return new ResponseBody(conn.getResponseCode(), new ByteArrayInputStream(jString.getBytes("ISO-8859-1")));
	}
}
