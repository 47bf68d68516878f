package com.sap.xs2.security.admin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Writes objects as JSON strings and reads them back, e.g. an identity provider's config.
 */
public class JsonUtils {

	private static final ObjectMapper objectMapper = new ObjectMapper();

	public static String writeValueAsString(Object object) throws JsonProcessingException {
		return objectMapper.writeValueAsString(object);
	}

	public static <T> T readValue(String json, Class<T> clazz) throws IOException {
		return objectMapper.readValue(json, clazz);
	}
}
