/*
 * Exercises XSUAARestClient's generic post, get, list, put, patch and delete calls on the tenants
 * endpoint of UaaStandIn. One test builds the client from basic credentials, the other from a
 * caller-supplied RestTemplate. The second test checks that a patch attempt leaves the template's
 * request factory in place.
 */
package com.sap.xs2.security.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

class XSUAARestClientTest extends StandInBase {

	@Test
	void basicAuthClientMakesTheCallersOwnJsonCalls() throws Exception {
		// The array class lets getList read a JSON array into JsonTenant items.
		XSUAARestClient<JsonTenant, JsonTenant> client = new XSUAARestClient<>(JsonTenant[].class, url, "admin", "adminsecret");
		// These are the values for the {id} placeholder in the URL templates below.
		Map<String, String> id = Map.of("id", "rc");
		JsonTenant tenant = new JsonTenant();
		tenant.setId("rc");
		tenant.setType("SAAS");
		assertEquals("SAAS", client.postEntity(JsonTenant.class, tenant, "/sap/rest/authorization/tenants").getType());
		// A duplicate post gets 409 from the server and is raised as XSUAARestException carrying
		// the code. The PATCH failure below arrives as a plain HttpClientErrorException instead.
		assertEquals(409, assertThrows(XSUAARestException.class,
				() -> client.postEntity(JsonTenant.class, tenant, "/sap/rest/authorization/tenants")).getResponseCode());
		assertEquals("rc", client.getList("/sap/rest/authorization/tenants").stream().filter(t -> "rc".equals(t.getId()))
				.findFirst().get().getId());
		tenant.setType("PAAS");
		assertEquals("PAAS", client.putEntity(JsonTenant.class, tenant, "/sap/rest/authorization/tenants/{id}", id).getType());
		assertEquals("PAAS", client.getEntity(JsonTenant.class, "/sap/rest/authorization/tenants/{id}", id).getType());
		// The server answers every PATCH with 405.
		assertEquals(405, assertThrows(HttpClientErrorException.class,
				() -> client.patchEntity(JsonTenant.class, tenant, "/sap/rest/authorization/tenants/{id}", id)).getRawStatusCode());
		client.deleteEntity(JsonTenant.class, "/sap/rest/authorization/tenants/{id}", id);
		assertFalse(server.tenants.containsKey("rc"));
	}

	@Test
	void patchKeepsTheTemplatesHttpComponentsFactory() {
		RestTemplate rt = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
		ClientHttpRequestFactory factory = rt.getRequestFactory();
		XSUAARestClient<JsonTenant, JsonTenant> client = new XSUAARestClient<>(JsonTenant[].class, rt, url);
		// The patch fails with the server's 405, but afterwards the template still holds the same
		// factory instance, so patchEntity leaves the factory as it was.
		assertThrows(HttpClientErrorException.class,
				() -> client.patchEntity(JsonTenant.class, new JsonTenant(), "/sap/rest/authorization/tenants/x", Map.of()));
		assertSame(factory, rt.getRequestFactory());
	}

}
