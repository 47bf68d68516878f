/*
 * Generic JSON REST client that sends GET, PUT, PATCH, POST and DELETE requests through a Spring
 * RestTemplate to baseUrl plus a relative path, with REQ_T as the request body type and RESP_T as
 * the response body type. Every call builds a new header map from defaultHeaders (JSON Accept and
 * Content-Type, plus Basic authorization when built from credentials), expands the relative URL's
 * placeholders from the params map, and returns the deserialized body on a 2xx status. Other
 * statuses go to raiseException, which logs a warning and throws XSUAARestException carrying the
 * status code.
 */
package com.sap.xs2.security.admin;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class XSUAARestClient<REQ_T, RESP_T> {

	private RestTemplate rt;
	private String baseUrl;
	/**
	 * Array class such as JsonRole[].class, used only by getList; the single-entity methods take
	 * their own Class argument.
	 */
	final Class<RESP_T[]> paramClassType;
	private static final Log logger = LogFactory.getLog(XSUAARestClient.class);

	/**
	 * Shared by all requests; each call builds its own header map from it before attaching it to
	 * the request.
	 */
	MultiValueMap<String, String> defaultHeaders = new LinkedMultiValueMap<String, String>();

	/**
	 * Passed as the URI variables by the overloads without params, so their relative URLs must
	 * contain no {placeholders}.
	 */
	Map<String, String> emptyMap = new LinkedHashMap<>();

	/**
	 * Uses the given template as is and adds no Authorization header; only the two JSON headers
	 * are set.
	 */
	public XSUAARestClient(Class<RESP_T[]> paramClassType, RestTemplate rt, String baseUrl) {
		super();
		this.rt = rt;
		this.baseUrl = baseUrl;
		this.paramClassType = paramClassType;

		defaultHeaders.add("Accept", "application/json");
		defaultHeaders.add("Content-Type", "application/json");
	}

	public XSUAARestClient(Class<RESP_T[]> paramClassType, String baseUrl, String username, String password)
			throws UnsupportedEncodingException {
		super();
		this.rt = new RestTemplate();
		this.baseUrl = baseUrl;
		this.paramClassType = paramClassType;

		// Basic authentication: username and password joined by a colon, UTF-8 encoded, then
		// Base64; for example user a with password b gives "a:b" and the header "Basic YTpi".
		defaultHeaders.add("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes("UTF-8")));

		defaultHeaders.add("Accept", "application/json");
		defaultHeaders.add("Content-Type", "application/json");
	}

	public List<RESP_T> getList(String relativeUrl, Map<String, String> params)
			throws RestClientException, UnsupportedEncodingException, MalformedURLException, XSUAARestException {
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>(defaultHeaders);
		HttpEntity<RESP_T> getEntityData = new HttpEntity<RESP_T>(headers);

		// RestTemplate replaces {name} placeholders from params, so relativeUrl "/roles/{id}" with
		// id=7 becomes baseUrl + "/roles/7"; the body is read as an array and wrapped as a
		// fixed-size list.
		ResponseEntity<RESP_T[]> result = rt.exchange(baseUrl + relativeUrl, HttpMethod.GET, getEntityData, paramClassType,
				params);
		if (result.getStatusCode().is2xxSuccessful()) {
			return Arrays.asList(result.getBody());
		} else {
			raiseException(baseUrl + relativeUrl, result);
		}
		return null; /* should never be reached */
	}

	public List<RESP_T> getList(String relativeUrl)
			throws RestClientException, UnsupportedEncodingException, MalformedURLException, XSUAARestException {
		return getList(relativeUrl, emptyMap);
	}

	/**
	 * This parameter shadows the array-typed field and names the single-object type, for example
	 * JsonRole.class.
	 */
	public RESP_T getEntity(Class<RESP_T> paramClassType, String relativeUrl, Map<String, String> params)
			throws RestClientException, UnsupportedEncodingException, MalformedURLException, XSUAARestException {
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>(defaultHeaders);
		HttpEntity<RESP_T> getEntityData = new HttpEntity<RESP_T>(headers);

		ResponseEntity<RESP_T> result = rt.exchange(baseUrl + relativeUrl, HttpMethod.GET, getEntityData, paramClassType,
				params);
		if (result.getStatusCode().is2xxSuccessful()) {
			return result.getBody();
		} else {
			raiseException(baseUrl + relativeUrl, result);
		}
		return null; /* should never be reached */
	}

	public RESP_T getEntity(Class<RESP_T> paramClassType, String relativeUrl)
			throws RestClientException, UnsupportedEncodingException, MalformedURLException, XSUAARestException {
		return getEntity(paramClassType, relativeUrl, emptyMap);
	}

	public RESP_T putEntity(Class<RESP_T> paramClassType, REQ_T entity, String relativeUrl, Map<String, String> params)
			throws XSUAARestException {
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>(defaultHeaders);
		HttpEntity<REQ_T> putEntityData = new HttpEntity<REQ_T>(entity, headers);

		ResponseEntity<RESP_T> result = rt.exchange(baseUrl + relativeUrl, HttpMethod.PUT, putEntityData, paramClassType,
				params);
		if (result.getStatusCode().is2xxSuccessful()) {
			return result.getBody();
		} else {
			raiseException(baseUrl + relativeUrl, result);
		}
		return null; /* should never be reached */
	}

	public RESP_T patchEntity(Class<RESP_T> paramClassType, REQ_T entity, String relativeUrl, Map<String, String> params)
			throws XSUAARestException {
		// switch the template to the Apache HttpComponents request factory, unless it uses one already
		if (!(rt.getRequestFactory() instanceof HttpComponentsClientHttpRequestFactory)) {
			HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
			rt.setRequestFactory(requestFactory);
		}

		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>(defaultHeaders);
		HttpEntity<REQ_T> putEntityData = new HttpEntity<REQ_T>(entity, headers);

		ResponseEntity<RESP_T> result = rt.exchange(baseUrl + relativeUrl, HttpMethod.PATCH, putEntityData, paramClassType,
				params);
		if (result.getStatusCode().is2xxSuccessful()) {
			return result.getBody();
		} else {
			raiseException(baseUrl + relativeUrl, result);
		}
		return null; /* should never be reached */
	}

	public RESP_T putEntity(Class<RESP_T> paramClassType, REQ_T entity, String relativeUrl) throws XSUAARestException {
		return putEntity(paramClassType, entity, relativeUrl, emptyMap);
	}

	public RESP_T postEntity(Class<RESP_T> paramClassType, REQ_T entity, String relativeUrl, Map<String, String> params)
			throws XSUAARestException {
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>(defaultHeaders);
		HttpEntity<REQ_T> postEntityData = new HttpEntity<REQ_T>(entity, headers);
		// Only postEntity catches HttpClientErrorException and turns it into XSUAARestException;
		// the other methods let it reach the caller unchanged.
		try {
			ResponseEntity<RESP_T> result = rt.exchange(baseUrl + relativeUrl, HttpMethod.POST, postEntityData,
					paramClassType, params);
			if (result.getStatusCode().is2xxSuccessful()) {
				return result.getBody();
			} else {
				raiseException(baseUrl + relativeUrl, result);
			}
		} catch (HttpClientErrorException rce) {
			// 4xx responses raise an exception --> treat them exactly as is2xxSuccessful == false
			raiseException(baseUrl + relativeUrl, rce);
		}
		return null; /* should never be reached */
	}

	public RESP_T postEntity(Class<RESP_T> paramClassType, REQ_T entity, String relativeUrl)
			throws XSUAARestException {
		return postEntity(paramClassType, entity, relativeUrl, emptyMap);
	}

	public RESP_T deleteEntity(Class<RESP_T> paramClassType, String relativeUrl, Map<String, String> params)
			throws XSUAARestException {
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>(defaultHeaders);
		// DELETE sends only the headers with no body, yet still returns the deserialized response
		// body, which is null when the server sends none.
		HttpEntity<RESP_T> postEntityData = new HttpEntity<RESP_T>(headers);
		ResponseEntity<RESP_T> result = rt.exchange(baseUrl + relativeUrl, HttpMethod.DELETE, postEntityData,
				paramClassType, params);
		if (result.getStatusCode().is2xxSuccessful()) {
			return result.getBody();
		} else {
			raiseException(baseUrl + relativeUrl, result);
		}
		return null; /* should never be reached */
	}

	public RESP_T deleteEntity(Class<RESP_T> paramClassType, String relativeUrl) throws XSUAARestException {
		return deleteEntity(paramClassType, relativeUrl, emptyMap);
	}

	/**
	 * Logs at warn level, then throws with the status code kept in the exception, so callers can
	 * branch on values such as 404 via getResponseCode().
	 */
	private void raiseException(String url, ResponseEntity<?> result) throws XSUAARestException {
		logger.warn(String.format("Communication to %s failed with status status %s", url,
				result.getStatusCode().toString()));
		throw new XSUAARestException(String.format("Communication to %s failed with status status %s", url,
				result.getStatusCode().toString()), result);
	}

	/**
	 * Same message and code as the overload above, but the code comes from the caught exception
	 * because a thrown 4xx leaves no ResponseEntity.
	 */
	private void raiseException(String url, HttpClientErrorException rce)
			throws XSUAARestException {
		logger.warn(String.format("Communication to %s failed with status status %s", url,
				rce.getStatusCode().toString()));
		throw new XSUAARestException(
				String.format("Communication to %s failed with status status %s", url, rce.getStatusCode().toString()),
				rce);
	}

}
