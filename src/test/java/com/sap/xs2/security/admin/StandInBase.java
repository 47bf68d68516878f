/*
 * Gives every test class one static UaaStandIn, started on a free port when the class is first
 * loaded. Tests run the command line through main or run, which capture the output in out and err,
 * and create zones and tenants through a facade for the admin client. Server state persists
 * between tests, so tests choose distinct ids.
 */
package com.sap.xs2.security.admin;

import com.sap.xs2.security.admin.ops.IdentityZoneAdmin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.opensaml.DefaultBootstrap;

import standin.UaaStandIn;

/**
 * Starts one in-process stand-in server for all tests and runs the command line against it.
 */
public abstract class StandInBase {
	protected static final UaaStandIn server;
	protected static final String url;

	static {
		try {
			// Port 0 lets the system choose a free port, which getPort reads back to build url.
			server = new UaaStandIn(0, "admin", "adminsecret");
			// OpenSAML is initialized once here, before any test parses SAML metadata.
			DefaultBootstrap.bootstrap();
		} catch (Exception e) {
			// A failure here fails class initialization, so every test in every subclass errors
			// out.
			throw new ExceptionInInitializerError(e);
		}
		url = "http://localhost:" + server.getPort();
	}

	/**
	 * These are overwritten by each main call and hold only the latest run's output.
	 */
	protected String out;
	protected String err;

	/** Runs the program with the given arguments, keeping what it printed in out and err. */
	protected void main(String... args) throws Exception {
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			IdentityZoneAdmin.main(args);
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
			// These are set in finally, so the output is kept even when main throws.
			out = o.toString();
			err = e.toString();
		}
	}

	/** Runs a server command as the admin client. */
	protected void run(String... args) throws Exception {
		// Prepends the server URL, admin id and secret: run("tenant.delete", "de") becomes
		// main(url, "admin", "adminsecret", "tenant.delete", "de").
		String[] all = new String[args.length + 3];
		all[0] = url;
		all[1] = "admin";
		all[2] = "adminsecret";
		System.arraycopy(args, 0, all, 3, args.length);
		main(all);
	}

	protected static IdentityZoneFacade facade() {
		return new IdentityZoneFacade(url, "admin", "adminsecret");
	}

	protected static byte[] metadata(String idp) throws IOException {
		// Reads from the server's metadata path, which needs no credentials; the returned entityID
		// is url + "/" + idp.
		return new URL(url + "/" + idp + "/saml2/metadata").openStream().readAllBytes();
	}

	/**
	 * Creates the zone through the facade and returns the server's live Zone object, so tests can
	 * inspect and change its maps directly.
	 */
	protected static UaaStandIn.Zone zone(String id) throws Exception {
		IdentityZone zone = new IdentityZone();
		zone.setId(id);
		zone.setName(id);
		facade().createIdentityZone(zone);
		return server.zones.get(id);
	}

	protected static JsonTenant tenant(String id, String type, String cfOrg, String samlGroup) throws Exception {
		JsonTenant tenant = new JsonTenant();
		tenant.setId(id);
		tenant.setType(type);
		tenant.setCfOrg(cfOrg);
		tenant.setSaml2TenantadminGroup(samlGroup);
		facade().createTenant(tenant);
		return tenant;
	}

	@SuppressWarnings("unchecked")
	protected static List<String> list(Map<String, Object> json, String key) {
		// This is an unchecked cast, and a missing key gives null.
		return (List<String>) json.get(key);
	}
}
