package com.belrinex.kantech2in1.connexion;

import java.io.InputStream;

/**
 * The HTTP status of a reply and the stream of its body, as RequestHelper hands them back.
 */
public class ResponseBody {

	int statusCode;
	InputStream inputStream;

	/**
	 * Holds the stream as given; nothing here reads it, buffers it or closes it.
	 */
	public ResponseBody(int statusCode, InputStream inputStream) {
		this.statusCode = statusCode;
		this.inputStream = inputStream;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
