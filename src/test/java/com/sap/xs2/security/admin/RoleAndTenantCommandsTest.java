/*
 * Runs the role, tenant and subscription commands of the command line against UaaStandIn with the
 * admin credentials, and checks both the printed text and the server state. The server stores role
 * mappings as strings of the form "entity id Groups equals group -> collection". Tenants are
 * created through the facade helper before the commands run.
 */
package com.sap.xs2.security.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;

import standin.UaaStandIn;

class RoleAndTenantCommandsTest extends StandInBase {

	/**
	 * Every mapping string below begins with this entity id.
	 */
	private final String idp = url + "/idp1";

	@Test
	void roleAddMapsGroupToDefaultOrGivenCollection() throws Exception {
		UaaStandIn.Zone zone = zone("ra");
		// Without a collection argument, the command maps the group to XS_MONITOR_DISPLAY and says
		// so on standard output.
		run("role.add", "ra", idp, "grp");
		assertTrue(out.contains("No collection passed, use default XS_MONITOR_DISPLAY"), out);
		run("role.add", "ra", idp, "grp", "COLL");
		assertEquals(Set.of(idp + " Groups equals grp -> XS_MONITOR_DISPLAY", idp + " Groups equals grp -> COLL"), zone.mappings);
		// With only a zone and an IdP, the command prints "parameters incomplete" instead of
		// throwing.
		run("role.add", "ra", idp);
		assertTrue(out.contains("parameters incomplete"), out);
	}

	@Test
	void roleDeleteRemovesTheMappingOrFailsWhenAbsent() throws Exception {
		UaaStandIn.Zone zone = zone("rd");
		run("role.add", "rd", idp, "grp", "COLL");
		run("role.delete", "rd", idp, "grp", "COLL");
		assertTrue(zone.mappings.isEmpty());
		// The mapping to the default collection was never made, so the server's 404 propagates out
		// of main as HttpClientErrorException.NotFound.
		assertThrows(HttpClientErrorException.NotFound.class, () -> run("role.delete", "rd", idp, "grp"));
	}

	@Test
	void bootstrapRoleAdminMakesCollectionRoleAndMapping() throws Exception {
		UaaStandIn.Zone zone = zone("br");
		// The command uses the group "<zone>-useradmin", maps it to AUTHORIZATION_ADMIN_RC,
		// creates role AUTHORIZATION_ADMIN from template XS_AUTHORIZATION_ADMIN of app
		// xs_authorization, and adds that role to the collection.
		run("bootstrap.roleadmin", "br", idp);
		assertTrue(out.contains("Mapped role admin to group br-useradmin of entityId " + idp), out);
		assertEquals(Set.of(idp + " Groups equals br-useradmin -> AUTHORIZATION_ADMIN_RC"), zone.mappings);
		assertEquals(Set.of("xs_authorization/XS_AUTHORIZATION_ADMIN/AUTHORIZATION_ADMIN"), zone.roles.keySet());
		Object role = ((List<?>) zone.collections.get("AUTHORIZATION_ADMIN_RC").get("roles")).get(0);
		assertEquals("AUTHORIZATION_ADMIN", ((Map<?, ?>) role).get("name"));
	}

	@Test
	void tenantsListShowsTypeLicenseGroupAndPaasOrg() throws Exception {
		tenant("lp", "PAAS", "org1", null);
		tenant("ls", "SAAS", "org2", "grp");
		run("tenants.list");
		// Each tenant prints as an indented block. An unset license type or group prints as null,
		// and the CF Org Guid line appears for the PAAS tenant but not for the SAAS one, so org2
		// is absent.
		assertTrue(out.contains("\tlp:\n\t\tType: PAAS\n\t\tLicense Type: null\n\t\tSAML2 Admin Group (might be outdated): null\n"
				+ "\t\tCF Org Guid: org1\n"), out);
		assertTrue(out.contains("\tls:\n\t\tType: SAAS\n\t\tLicense Type: null\n\t\tSAML2 Admin Group (might be outdated): grp\n"), out);
		assertFalse(out.contains("org2"), out);
	}

	@Test
	void tenantCreateIsUnsupported() throws Exception {
		// Both create commands only print an error to standard error; nothing is posted to the
		// server.
		for (String command : List.of("tenant.create", "tenant.createifmissing")) {
			run(command, "nt");
			assertTrue(err.startsWith("Unsupported operation!"), err);
		}
		assertFalse(server.tenants.containsKey("nt"));
	}

	@Test
	void tenantUpdateSetsAdminUserOrSamlGroupWithMetadata() throws Exception {
		tenant("up", "PAAS", "org1", null);
		run("tenant.update", "up", "user1");
		assertEquals("Tenant up updated. Useradmin set to user1\n", out);
		// For PAAS tenant up, the argument becomes sapIdServiceTenantAdminUserId. The stored map
		// has exactly these four keys, so no null-valued fields are sent.
		assertEquals(Map.of("id", "up", "type", "PAAS", "cfOrg", "org1", "sapIdServiceTenantAdminUserId", "user1"), server.tenants.get("up"));

		tenant("us", "SAAS", null, "old");
		// For SAAS tenant us, the argument is an IdP URL: the command stores that IdP's metadata
		// and replaces the old group "old" with us-useradmin.
		run("tenant.update", "us", url + "/idpu");
		Map<String, Object> stored = server.tenants.get("us");
		assertEquals("us-useradmin", stored.get("saml2TenantadminGroup"));
		assertTrue(((String) stored.get("saml2Metadata")).contains("entityID=\"" + url + "/idpu\""));
	}

	@Test
	void tenantDeleteRemovesTheTenant() throws Exception {
		tenant("de", "SAAS", null, null);
		run("tenant.delete", "de");
		assertEquals("Tenant de deleted\n", out);
		assertFalse(server.tenants.containsKey("de"));
	}

	@Test
	void subscriptionCreateOnlyForKnownTenant() throws Exception {
		tenant("sc", "SAAS", null, null);
		run("subscription.create", "appc", "sc", "s1");
		assertTrue(out.startsWith("Created subscription."), out);
		// The server keys subscriptions as "appId/subscriptionId" and stores only these three
		// fields.
		assertEquals(Map.of("id", "s1", "appId", "appc", "tenantId", "sc"), server.subscriptions.get("appc/s1"));
		// Subscribing for an unknown tenant makes the server answer 404, which surfaces from main
		// as XSUAARestException carrying that code.
		XSUAARestException e = assertThrows(XSUAARestException.class, () -> run("subscription.create", "appc", "none", "s2"));
		assertEquals(404, e.getResponseCode());
	}

	@Test
	void subscriptionsListShowsThoseOfTheApp() throws Exception {
		tenant("sl", "SAAS", null, null);
		facade().subscribe("s1", "sl", "appl");
		facade().subscribe("s2", "sl", "other");
		run("subscriptions.list", "appl");
		// Only the subscription of app appl is printed; the line has two spaces after the app id.
		assertEquals("App id: appl  Tenant id: sl Subscription id: s1\n", out);
	}

	@Test
	void tenantListSubscriptionsShowsThoseOfTheTenant() throws Exception {
		tenant("tl", "SAAS", null, null);
		tenant("tx", "SAAS", null, null);
		facade().subscribe("s1", "tl", "appt");
		facade().subscribe("s2", "tx", "appt");
		run("tenant.list.subscriptions", "tl");
		assertEquals("Listing subscriptions for tl\nApp id: appt  Tenant id: tl Subscription id: s1\n", out);
	}

	@Test
	void subscriptionDeleteRemovesIt() throws Exception {
		tenant("sd", "SAAS", null, null);
		facade().subscribe("s1", "sd", "appd");
		run("subscription.delete", "appd", "s1");
		assertEquals("Deleted subscription.\n", out);
		assertFalse(server.subscriptions.containsKey("appd/s1"));
	}

	@Test
	void shortArgumentsAreReportedAsMissing() throws Exception {
		// Each of these commands, run with no arguments, reports missing parameters on standard
		// error.
		for (String command : List.of("bootstrap.roleadmin", "tenant.update", "tenant.delete", "tenant.list.subscriptions",
				"subscriptions.list", "subscription.create", "subscription.delete")) {
			run(command);
			assertTrue(err.startsWith("Missing parameters"), command + ": " + err);
		}
	}
}
