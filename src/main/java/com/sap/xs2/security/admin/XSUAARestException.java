/*
 * Checked exception for failed REST calls that keeps the HTTP status code from either a response
 * or a caught client error.
 */
package com.sap.xs2.security.admin;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

public class XSUAARestException extends Exception {
	/**
	 * Both constructors overwrite this 0 with the real status.
	 */
	int responseCode = 0;

	public XSUAARestException(String message, ResponseEntity<?> result) {
		super(message);
		this.responseCode = result.getStatusCode().value();
	}

	public XSUAARestException(String message, HttpClientErrorException rce) {
		super(message);
		this.responseCode = rce.getStatusCode().value();
	}

	public int getResponseCode() {
		return responseCode;
	}
}
