/*
 * Serves an in-memory imitation of the UAA calls and SAML metadata the tests use. handle splits
 * and URL-decodes the path, answers metadata without credentials and issues tokens at oauth/token.
 * Every other request first passes the credential check and is then routed by its first path
 * segment to the zone, client, provider or authorization handlers. Those handlers change the
 * public zones, tenants and subscriptions maps that the tests read. Errors travel as Status
 * exceptions carrying only an HTTP code, and any other runtime failure becomes a 400.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a UAA server with the /sap/rest/authorization API and for SAML identity providers,
 * since neither can be had here. Serves only what the tool and its facade call, all state in
 * memory, and prints one line per change. Start: UaaStandIn <port> <admin client id> <admin secret>.
 */
public class UaaStandIn {

	/** One identity zone: the zone itself and what lives in it. */
	public static class Zone {
		public Map<String, Object> body;
		public final Map<String, Map<String, Object>> clients = new LinkedHashMap<>();
		public final Map<String, Map<String, Object>> idps = new LinkedHashMap<>();
		public final Map<String, Map<String, Object>> collections = new LinkedHashMap<>();
		public final Map<String, Map<String, Object>> roles = new LinkedHashMap<>();
		public final Set<String> mappings = new LinkedHashSet<>();

		Zone(Map<String, Object> body) {
			this.body = body;
		}
	}

	private static final ObjectMapper JSON = new ObjectMapper();
	public final Map<String, Zone> zones = new LinkedHashMap<>();
	public final Map<String, Map<String, Object>> tenants = new LinkedHashMap<>();
	public final Map<String, Map<String, Object>> subscriptions = new LinkedHashMap<>();
	private final Set<String> tokens = new LinkedHashSet<>();
	private final PrintStream log = System.out;
	private final HttpServer server;

	public UaaStandIn(int port, String adminId, String adminSecret) throws IOException {
		Zone uaa = new Zone(new LinkedHashMap<>(Map.of("id", "uaa", "name", "uaa")));
		zones.put("uaa", uaa);
		Map<String, Object> admin = new LinkedHashMap<>();
		admin.put("client_id", adminId);
		admin.put("client_secret", adminSecret);
		admin.put("authorized_grant_types", List.of("client_credentials"));
		admin.put("authorities", new ArrayList<>(List.of("clients.read", "clients.write", "uaa.admin")));
		uaa.clients.put(adminId, admin);
		System.setProperty("sun.net.httpserver.nodelay", "true"); // small answers without the delayed-ACK wait
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		UaaStandIn standIn = new UaaStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("UAA stand-in listening on http://localhost:" + standIn.getPort());
	}

	/** Thrown to answer with a status and no body. */
	private static class Status extends RuntimeException {
		final int code;

		Status(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object result;
		try {
			String[] raw = ex.getRequestURI().getRawPath().substring(1).split("/", -1);
			List<String> p = new ArrayList<>();
			for (String s : raw) {
				p.add(decode(s));
			}
			String method = ex.getRequestMethod();
			if (p.size() == 3 && "saml2".equals(p.get(1)) && "metadata".equals(p.get(2))) {
				send(ex, 200, "application/xml", metadata("http://" + ex.getRequestHeaders().getFirst("Host") + "/" + p.get(0)));
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			if (p.size() == 2 && "oauth".equals(p.get(0)) && "token".equals(p.get(1))) {
				result = token(ex, new String(body, StandardCharsets.UTF_8));
			} else {
				if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
					throw new Status(401);
				} else if ("PATCH".equals(method)) {
					throw new Status(405);
				}
				String zoneId = ex.getRequestHeaders().getFirst("X-Identity-Zone-Id");
				Zone zone = zones.get(zoneId == null ? "uaa" : zoneId);
				if (zone == null) {
					throw new Status(404);
				}
				result = route(method, p, ex.getRequestURI().getRawQuery(), zone, body);
			}
			if ("POST".equals(method) && result != null) {
				code = 201;
			}
		} catch (Status s) {
			send(ex, s.code, null, null);
			return;
		} catch (RuntimeException e) {
			log("bad request " + ex.getRequestURI() + ": " + e);
			send(ex, 400, null, null);
			return;
		}
		send(ex, code, "application/json", result == null ? null : JSON.writeValueAsBytes(result));
	}

	private Object route(String method, List<String> p, String query, Zone zone, byte[] body) throws IOException {
		String zoneId = (String) zone.body.get("id");
		switch (p.get(0)) {
		case "identity-zones":
			if (p.size() == 1 || p.get(1).isEmpty()) {
				if ("GET".equals(method)) {
					List<Object> all = new ArrayList<>();
					zones.values().forEach(z -> all.add(z.body));
					return all;
				}
				Map<String, Object> created = map(body);
				String id = (String) created.get("id");
				if (zones.containsKey(id)) {
					throw new Status(409);
				}
				zones.put(id, new Zone(created));
				log("zone created: " + id);
				return created;
			}
			Zone target = found(zones.get(p.get(1)));
			if ("PUT".equals(method)) {
				target.body = map(body);
				target.body.put("id", p.get(1));
				log("zone updated: " + p.get(1));
			} else if ("DELETE".equals(method)) {
				zones.remove(p.get(1));
				log("zone deleted: " + p.get(1));
			}
			return target.body;
		case "oauth":
			Map<String, Object> client = method.equals("POST") ? null : found(zone.clients.get(p.get(2)));
			if ("POST".equals(method)) {
				client = map(body);
				String id = (String) client.get("client_id");
				if (zone.clients.containsKey(id)) {
					throw new Status(409);
				}
				zone.clients.put(id, client);
				log("client created in zone " + zoneId + ": " + id + " " + client.get("authorities"));
			} else if (p.size() > 3 && "secret".equals(p.get(3))) {
				client.put("client_secret", map(body).get("secret"));
				log("client secret changed in zone " + zoneId + ": " + p.get(2));
			} else if ("PUT".equals(method)) {
				Map<String, Object> changed = map(body);
				changed.put("client_id", p.get(2));
				changed.put("client_secret", client.get("client_secret"));
				zone.clients.put(p.get(2), changed);
				client = changed;
				log("client updated in zone " + zoneId + ": " + p.get(2) + " " + client.get("authorities"));
			} else if ("DELETE".equals(method)) {
				zone.clients.remove(p.get(2));
				log("client deleted in zone " + zoneId + ": " + p.get(2));
			}
			Map<String, Object> shown = new LinkedHashMap<>(client);
			shown.remove("client_secret");
			return shown;
		case "identity-providers":
			if (p.size() == 1) {
				if ("GET".equals(method)) {
					return new ArrayList<>(zone.idps.values());
				}
				Map<String, Object> idp = map(body);
				idp.put("id", UUID.randomUUID().toString());
				zone.idps.put((String) idp.get("id"), idp);
				log("identity provider created in zone " + zoneId + ": " + idp.get("originKey") + " " + idp.get("name"));
				return idp;
			}
			Map<String, Object> idp = found(zone.idps.get(p.get(1)));
			if ("PUT".equals(method)) {
				idp = map(body);
				idp.put("id", p.get(1));
				zone.idps.put(p.get(1), idp);
				log("identity provider updated in zone " + zoneId + ": " + idp.get("originKey") + " " + idp.get("name"));
			} else if ("DELETE".equals(method)) {
				zone.idps.remove(p.get(1));
				log("identity provider deleted in zone " + zoneId + ": " + idp.get("originKey"));
			}
			return idp;
		case "sap":
			return authorization(method, p.subList(3, p.size()), query, zone, body);
		default:
			throw new Status(404);
		}
	}

	private Object authorization(String method, List<String> p, String query, Zone zone, byte[] body) throws IOException {
		String zoneId = (String) zone.body.get("id");
		switch (p.get(0)) {
		case "rolecollections":
			String name = p.get(1);
			if (p.size() == 3) {
				Map<String, Object> role = map(body);
				collectionRoles(found(zone.collections.get(name))).add(role);
				log("role added to collection " + name + " in zone " + zoneId + ": " + role.get("name"));
				return null;
			}
			if ("DELETE".equals(method)) {
				Map<String, Object> removed = found(zone.collections.remove(name));
				log("role collection deleted in zone " + zoneId + ": " + name);
				return removed;
			}
			if (zone.collections.containsKey(name)) {
				throw new Status(409);
			}
			Map<String, Object> collection = new LinkedHashMap<>();
			collection.put("name", name);
			collection.put("identityZone", zoneId);
			collection.put("description", query == null ? null : decode(query.substring(query.indexOf('=') + 1)));
			zone.collections.put(name, collection);
			log("role collection created in zone " + zoneId + ": " + name);
			return collection;
		case "saml-IdP":
			int at = p.indexOf("saml-attribute");
			String mapping = String.join("/", p.subList(1, at)) + " " + String.join(" ", p.subList(at + 1, at + 4))
					+ " -> " + p.get(p.size() - 1);
			if ("DELETE".equals(method)) {
				if (!zone.mappings.remove(mapping)) {
					throw new Status(404);
				}
				log("mapping removed in zone " + zoneId + ": " + mapping);
			} else {
				zone.mappings.add(mapping);
				log("mapping added in zone " + zoneId + ": " + mapping);
			}
			return null;
		case "tenants":
			if (p.size() == 1) {
				if ("GET".equals(method)) {
					return new ArrayList<>(tenants.values());
				}
				Map<String, Object> tenant = map(body);
				if (tenants.containsKey(tenant.get("id"))) {
					throw new Status(409);
				}
				tenants.put((String) tenant.get("id"), tenant);
				log("tenant created: " + tenant.get("id"));
				return tenant;
			}
			Map<String, Object> tenant = found(tenants.get(p.get(1)));
			if (p.size() == 3) {
				return list(subscriptions, "tenantId", p.get(1));
			} else if ("PUT".equals(method)) {
				tenant = map(body);
				tenants.put(p.get(1), tenant);
				log("tenant updated: " + p.get(1) + " " + tenant);
			} else if ("DELETE".equals(method)) {
				tenants.remove(p.get(1));
				log("tenant deleted: " + p.get(1));
			}
			return tenant;
		case "apps":
			String appId = p.get(1);
			if ("roletemplates".equals(p.get(2))) {
				Map<String, Object> role = map(body);
				zone.roles.put(appId + "/" + p.get(3) + "/" + p.get(5), role);
				log("role created in zone " + zoneId + ": " + p.get(5) + " from " + appId + "/" + p.get(3));
				return role;
			}
			if (p.size() == 4) {
				Map<String, Object> removed = found(subscriptions.remove(appId + "/" + p.get(3)));
				log("subscription deleted: " + appId + "/" + p.get(3));
				return removed;
			}
			if ("GET".equals(method)) {
				return list(subscriptions, "appId", appId);
			}
			Map<String, Object> sent = map(body);
			Map<String, Object> subscription = new LinkedHashMap<>();
			subscription.put("id", sent.get("id"));
			subscription.put("appId", appId);
			subscription.put("tenantId", sent.get("tenantId"));
			found(tenants.get(sent.get("tenantId")));
			if (subscriptions.containsKey(appId + "/" + sent.get("id"))) {
				throw new Status(409);
			}
			subscriptions.put(appId + "/" + sent.get("id"), subscription);
			log("subscription created: " + subscription);
			return subscription;
		default:
			throw new Status(404);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object> collectionRoles(Map<String, Object> collection) {
		return (List<Object>) collection.computeIfAbsent("roles", k -> new ArrayList<>());
	}

	private static List<Object> list(Map<String, Map<String, Object>> from, String key, String value) {
		List<Object> all = new ArrayList<>();
		from.values().stream().filter(m -> value.equals(m.get(key))).forEach(all::add);
		return all;
	}

	private Object token(HttpExchange ex, String form) {
		if (!basic(ex.getRequestHeaders().getFirst("Authorization")) || !Arrays.asList(form.split("&")).contains("grant_type=client_credentials")) {
			throw new Status(401);
		}
		// Tokens here are random UUIDs kept in a set and never expire, although the response
		// claims 3600 seconds; tokens from UAA stop working once their validity ends.
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return Map.of("access_token", token, "token_type", "bearer", "expires_in", 3600);
	}

	private boolean authorized(String header) {
		// Any issued token, or Basic credentials of a zone-uaa client, passes for every endpoint
		// and every zone header. UAA instead checks the caller's scopes, such as zones.<id>.admin
		// for working in another zone.
		return header != null && (tokens.contains(header.replaceFirst("^Bearer ", "")) || basic(header));
	}

	/** Whether an HTTP Basic header names a zone-uaa client with that secret. */
	private boolean basic(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String[] user = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		Map<String, Object> client = zones.get("uaa").clients.get(user[0]);
		return user.length == 2 && client != null && user[1].equals(client.get("client_secret"));
	}

	private static <T> T found(T value) {
		if (value == null) {
			throw new Status(404);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(byte[] body) throws IOException {
		return JSON.readValue(body, LinkedHashMap.class);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private void log(String line) {
		log.println("[stand-in] " + line);
	}

	private static byte[] metadata(String entityId) {
		return ("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + entityId + "\">"
				+ "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
				+ "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\""
				+ entityId + "/saml2/sso\"/></md:IDPSSODescriptor></md:EntityDescriptor>").getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
