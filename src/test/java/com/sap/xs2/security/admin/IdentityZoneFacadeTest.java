/*
 * Drives IdentityZoneFacade against the shared UaaStandIn. Each result is checked both through the
 * facade's return values and by reading the server's maps of zones, clients, providers,
 * collections, mappings, tenants and subscriptions directly. The server and its state live for the
 * whole run, so each test works under its own zone or tenant ids.
 */
package com.sap.xs2.security.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.web.client.HttpClientErrorException;
import org.xml.sax.SAXException;

import standin.UaaStandIn;

class IdentityZoneFacadeTest extends StandInBase {

	/**
	 * Each test instance gets a new facade, but all facades talk to the one server held by
	 * StandInBase.
	 */
	private final IdentityZoneFacade facade = facade();

	@Test
	void zonesAreCreatedReadUpdatedAndDeleted() throws Exception {
		IdentityZone zone = new IdentityZone();
		zone.setId("fz");
		zone.setName("fz name");
		zone.setSubdomain("fz");
		assertEquals("fz", facade.createIdentityZone(zone).getId());
		assertEquals("fz name", facade.getIdentityZone("fz").getName());
		assertTrue(facade.getIdentityZones().stream().anyMatch(z -> "fz".equals(z.getId())));
		zone.setDescription("changed");
		assertEquals("changed", facade.updateIdentityZone(zone).getDescription());
		// Reading the server's stored body proves that the update reached the server, not just the
		// copy returned to the caller.
		assertEquals("changed", server.zones.get("fz").body.get("description"));
		assertEquals("fz", facade.deleteIdentityZone("fz").getId());
		// Once the zone is deleted, the server answers 404, which reaches the caller as
		// HttpClientErrorException.NotFound.
		assertThrows(HttpClientErrorException.NotFound.class, () -> facade.getIdentityZone("fz"));
	}

	@Test
	void tenantAdminClientsWithGivenOrDefaultSettings() throws Exception {
		// The server seeds the admin client into zone uaa with uaa.admin among its authorities.
		assertTrue(facade.getOAuthClientInfo("admin").getAuthorities().toString().contains("uaa.admin"));
		UaaStandIn.Zone zone = zone("fc");
		facade.createTenantAdminClient("fc", "given", "pw", Set.of("a.read"), List.of("password"), List.of("openid"));
		Map<String, Object> given = zone.clients.get("given");
		assertEquals(List.of("a.read"), given.get("authorities"));
		assertEquals(List.of("password"), given.get("authorized_grant_types"));
		assertEquals(List.of("openid"), given.get("autoapprove"));
		// With null authorities, grant types and autoapprove, the facade sends six default
		// authorities, the grant type client_credentials and the scope uaa.none, and no
		// autoapprove at all.
		facade.createTenantAdminClient("fc", "defaults", "pw", null, null, null);
		Map<String, Object> defaults = zone.clients.get("defaults");
		assertEquals(6, list(defaults, "authorities").size());
		assertEquals(List.of("client_credentials"), defaults.get("authorized_grant_types"));
		assertEquals(List.of("uaa.none"), defaults.get("scope"));
		assertNull(defaults.get("autoapprove"));
		// An update also resets grant types to client_credentials and authorities to the six
		// defaults. The a.read and password settings given at creation do not survive it.
		BaseClientDetails updated = facade.updateTenantAdminClient("fc", "given", "newpw");
		assertEquals(Set.of("client_credentials"), updated.getAuthorizedGrantTypes());
		assertEquals(6, list(zone.clients.get("given"), "authorities").size());
		assertEquals("newpw", zone.clients.get("given").get("client_secret"));
	}

	@Test
	void testClientsArePrefixedAndGetAdditionalInformationOnlyWhenNotEmpty() throws Exception {
		UaaStandIn.Zone zone = zone("ft");
		// Client ids get the prefix "test-". An empty information map adds no keys, while a
		// non-empty one puts its entries at the top level of the client JSON, as "k" shows.
		facade.createTestClient("ft", "plain", "pw", null, null, null);
		facade.createTestClient("ft", "empty", "pw", null, null, null, Map.of());
		facade.createTestClient("ft", "info", "pw", null, null, null, Map.of("k", "v"));
		assertEquals(Set.of("test-plain", "test-empty", "test-info"), zone.clients.keySet());
		assertEquals(zone.clients.get("test-plain").keySet(), zone.clients.get("test-empty").keySet());
		assertEquals("v", zone.clients.get("test-info").get("k"));
	}

	@Test
	void samlProvidersAreAddedUpdatedAndDeleted() throws Exception {
		UaaStandIn.Zone zone = zone("fs");
		byte[] metadata = metadata("fidp");
		// The server builds metadata whose entityID is its URL plus the first path segment, here
		// url + "/fidp".
		assertEquals(url + "/fidp", facade.getEntityIdFromMetaData(metadata));
		IdentityProvider idp = facade.addSAMLIdentityProvider("fs", "orig", metadata, "Title", false);
		IdentityProviderDefinition definition = idp.getConfigValue(IdentityProviderDefinition.class);
		assertEquals(List.of("orig", url + "/fidp", "Title", false), List.of(idp.getOriginKey(), definition.getIdpEntityAlias(),
				definition.getLinkText(), definition.isShowSamlLink()));
		// The three-argument update swaps in the fidp2 metadata and turns showSamlLink on; the
		// four-argument form below sets the flag as given.
		idp = facade.updateSAMLIdentityProvider("fs", idp, metadata("fidp2"));
		definition = idp.getConfigValue(IdentityProviderDefinition.class);
		assertTrue(definition.isShowSamlLink());
		// The stored metaDataLocation is the metadata XML itself, so its bytes can be parsed again
		// for the entity id.
		assertEquals(url + "/fidp2", facade.getEntityIdFromMetaData(definition.getMetaDataLocation().getBytes(StandardCharsets.UTF_8)));
		assertFalse(facade.updateSAMLIdentityProvider("fs", idp, metadata, false).getConfigValue(IdentityProviderDefinition.class)
				.isShowSamlLink());
		idp.setName("renamed");
		// The two-argument update sends the provider as it stands, here with only its name
		// changed.
		facade.updateSAMLIdentityProvider("fs", idp);
		assertEquals("renamed", zone.idps.get(idp.getId()).get("name"));
		facade.deleteSAMLIdentityProvider("fs", idp);
		assertTrue(zone.idps.isEmpty());
		// After these calls, the admin client in zone uaa holds no zones.fs.admin authority.
		assertFalse(list(server.zones.get("uaa").clients.get("admin"), "authorities").contains("zones.fs.admin"));
		// A document type declaration in front of otherwise valid metadata makes parsing fail with
		// a SAXException, so DOCTYPE input is refused.
		byte[] doctype = ("<!DOCTYPE x>" + new String(metadata, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		assertThrows(SAXException.class, () -> facade.getEntityIdFromMetaData(doctype));
	}

	@Test
	void roleCollectionsAndRolesAreMadeAndRemoved() throws Exception {
		UaaStandIn.Zone zone = zone("fr");
		// The five-argument form also maps group g1 of the given IdP to the new collection. The
		// server stores that mapping as "<idp> Groups equals g1 -> C1".
		JsonRoleCollection created = facade.createRoleCollection("fr", "C1", "first one", url + "/idp1", "g1");
		assertEquals(List.of("C1", "fr", "first one"), List.of(created.getName(), created.getIdentityZone(), created.getDescription()));
		assertEquals(Set.of(url + "/idp1 Groups equals g1 -> C1"), zone.mappings);
		// The three-argument form returns true when it creates the collection, and false when the
		// name already exists and the server answers 409.
		assertTrue(facade.createRoleCollection("fr", "C2", "second"));
		assertFalse(facade.createRoleCollection("fr", "C2", "second"));
		JsonRole role = new JsonRole("T", "app", "R", "fr", null, "a role", null);
		// The role is created from its template first; adding it to C2 then appends one entry to
		// that collection's roles list.
		assertEquals("R", facade.createRoleFromRoleTemplate("fr", role).getName());
		facade.addRole2RoleCollection("fr", "C2", role);
		assertEquals(1, ((List<?>) zone.collections.get("C2").get("roles")).size());
		// Deletion gives true once, then false once the collection is gone.
		assertTrue(facade.deleteRoleCollection("fr", "C2"));
		assertFalse(facade.deleteRoleCollection("fr", "C2"));
		assertEquals(Set.of("C1"), zone.collections.keySet());
	}

	@Test
	void logoutPathIsSetOnTheZoneOfThatName() throws Exception {
		UaaStandIn.Zone zone = zone("fl");
		// The redirect URL lands under config.links.logout.redirectUrl of the zone body.
		facade.updateLogoutPath("fl", "http://localhost/bye");
		Map<?, ?> logout = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) zone.body.get("config")).get("links")).get("logout");
		assertEquals("http://localhost/bye", logout.get("redirectUrl"));
		// Zone fo has a name that differs from its id. Its config stays unset and no error is
		// raised, because the facade looks the zone up by name.
		IdentityZone other = new IdentityZone();
		other.setId("fo");
		other.setName("another name");
		facade.createIdentityZone(other);
		facade.updateLogoutPath("fo", "http://localhost/bye");
		assertNull(server.zones.get("fo").body.get("config"));
	}

	@Test
	void tenantsAreListedReadCreatedReplacedAndRemoved() throws Exception {
		// The helper posts the tenant and returns the local object, which is edited below and sent
		// whole with updateTenant.
		JsonTenant tenant = tenant("ft1", "SAAS", null, null);
		assertTrue(facade.getTenants().stream().anyMatch(t -> "ft1".equals(t.getId())));
		assertEquals("SAAS", facade.getTenant("ft1").getType());
		tenant.setDescription("replaced");
		assertEquals("replaced", facade.updateTenant("ft1", tenant).getDescription());
		facade.deleteTenant("ft1");
		assertFalse(server.tenants.containsKey("ft1"));
		assertThrows(HttpClientErrorException.NotFound.class, () -> facade.getTenant("ft1"));
	}

	@Test
	void subscriptionsAreListedMadeAndRemoved() throws Exception {
		tenant("fst", "SAAS", null, null);
		// Subscription ids are kept per app. getSubscriptions filters by app id and
		// getSubscriptionsByTenant filters by tenant id, so appA shows 2 subscriptions and tenant
		// fst shows all 3.
		assertEquals("appA", facade.subscribe("s1", "fst", "appA").getAppId());
		facade.subscribe("s2", "fst", "appA");
		facade.subscribe("s3", "fst", "appB");
		assertEquals(2, facade.getSubscriptions("appA").size());
		assertEquals(3, facade.getSubscriptionsByTenant("fst").size());
		// unsubscribe removes s3 of appB and unsubscribeAll removes both of appA's, leaving fst
		// with no subscriptions.
		facade.unsubscribe("s3", "appB");
		facade.unsubscribeAll("appA");
		assertTrue(facade.getSubscriptionsByTenant("fst").isEmpty());
	}
}
