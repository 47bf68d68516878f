/*
 * Runs the zone and client commands of the command line against UaaStandIn and checks the zones,
 * identity providers and clients the server stores. onlyProvider asserts that a zone holds exactly
 * one provider and returns that provider's stored JSON map.
 */
package com.sap.xs2.security.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.opensaml.xml.ConfigurationException;

import standin.UaaStandIn;

class ZoneCommandsTest extends StandInBase {

	private static Map<String, Object> onlyProvider(String zone) {
		Map<String, Map<String, Object>> idps = server.zones.get(zone).idps;
		assertEquals(1, idps.size());
		return idps.values().iterator().next();
	}

	@Test
	void displayListsEachZoneWithProvidersAndClients() throws Exception {
		run("zone.create", "d1", url + "/idpd");
		run("tenantadmin.create", "d1", "s3cret");
		run("zone.create", "d2");
		run("display");
		// Slices the display output between the headers of d1 and d2, which relies on the server
		// listing zones in creation order.
		String d1 = out.substring(out.indexOf("Zone id 'd1'"), out.indexOf("Zone id 'd2'"));
		assertTrue(d1.contains("origin key useridp, alias " + url + "/idpd, entity id " + url + "/idpd, type saml"), out);
		assertTrue(d1.contains("id tenantadmin, scopes [uaa.none]"), out);
		assertTrue(d1.contains("saptenantadmin Client: none defined"), out);
		String d2 = out.substring(out.indexOf("Zone id 'd2'"));
		// The block is cut before the first saptenantadmin line, because "tenantadmin Client: none
		// defined" would also match inside "saptenantadmin Client: none defined".
		d2 = d2.substring(0, d2.indexOf("saptenantadmin"));
		assertTrue(d2.contains("tenantadmin Client: none defined"), out);
		assertFalse(d2.contains("origin key"), out);
	}

	@Test
	void zoneCreateEnsuresZoneThenAddsOrUpdatesUseridp() throws Exception {
		// Without a URL, the zone is created with no provider.
		run("zone.create", "c1");
		assertTrue(server.zones.get("c1").idps.isEmpty());
		// Given an IdP base URL, the command loads <url>/saml2/metadata and adds a provider with
		// origin key useridp, named after the entity id.
		run("zone.create", "c1", url + "/idpc");
		assertTrue(out.contains("Resolved metadata from " + url + "/idpc/saml2/metadata"), out);
		assertEquals("useridp", onlyProvider("c1").get("originKey"));
		assertEquals(url + "/idpc", onlyProvider("c1").get("name"));
		// A second URL updates the same provider rather than adding another. The config string
		// holds the metadata as escaped JSON, hence the backslashes before the quotes.
		run("zone.create", "c1", url + "/idpc2");
		assertTrue(((String) onlyProvider("c1").get("config")).contains("entityID=\\\"" + url + "/idpc2\\\""));
		assertFalse(list(server.zones.get("uaa").clients.get("admin"), "authorities").contains("zones.c1.admin"));
	}

	@Test
	void tenantAdminIsCreatedUpdatedAndDeleted() throws Exception {
		UaaStandIn.Zone zone = zone("ta");
		run("tenantadmin.create", "ta", "pw");
		// The created client is printed as JSON.
		assertTrue(out.contains("\"client_id\":\"tenantadmin\""), out);
		assertEquals("pw", zone.clients.get("tenantadmin").get("client_secret"));
		// Replacing the stored authorities by hand shows that tenantadmin.update restores the six
		// default ones.
		zone.clients.get("tenantadmin").put("authorities", List.of("scim.read"));
		run("tenantadmin.update", "ta");
		assertEquals(6, list(zone.clients.get("tenantadmin"), "authorities").size());
		run("tenantadmin.delete", "ta");
		assertFalse(zone.clients.containsKey("tenantadmin"));
	}

	@Test
	void sapTenantAdminGetsTheWiderAuthorities() throws Exception {
		UaaStandIn.Zone zone = zone("sa");
		run("saptenantadmin.create", "sa", "pw");
		List<String> authorities = list(zone.clients.get("saptenantadmin"), "authorities");
		// saptenantadmin gets eight authorities, among them scim.write and password.write, against
		// six for tenantadmin.
		assertEquals(8, authorities.size());
		assertTrue(authorities.containsAll(List.of("scim.write", "password.write")));
		run("saptenantadmin.delete", "sa");
		assertFalse(zone.clients.containsKey("saptenantadmin"));
	}

	@Test
	void sciMapSetsAttributeMappingsOrFailsForUnknownOrigin() throws Exception {
		run("zone.create", "sm", url + "/idps");
		// Given only the zone, sci.map sets these three mappings on the zone's only provider.
		run("sci.map", "sm");
		IdentityProviderDefinition definition = JsonUtils.readValue((String) onlyProvider("sm").get("config"),
				IdentityProviderDefinition.class);
		assertEquals(Map.of("email", "mail", "given_name", "first_name", "family_name", "last_name"),
				definition.getAttributeMappings());
		// An origin key that names no provider fails out of main with OpenSAML's
		// ConfigurationException.
		assertThrows(ConfigurationException.class, () -> run("sci.map", "sm", "nope"));
	}
}
