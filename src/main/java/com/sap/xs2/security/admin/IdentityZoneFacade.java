/*
 * Wraps the identity server's admin REST endpoints behind one object that authenticates with the
 * client-credentials grant. The endpoints cover identity zones, identity providers, OAuth clients,
 * authorization roles and role collections, tenants and subscriptions. Every REST request goes
 * through getResource(), which lazily rebuilds the OAuth2RestTemplate kept in _resource. Many
 * operations first call checkClientOrUpdateAuthorities, which adds a needed authority to the
 * facade's own client with a PUT when it is missing. A finally block then calls
 * checkClientOrDeleteAuthority to take a zone admin scope away again, but only if that call added
 * it. Each client update drops the template, so the next request fetches a token that carries the
 * changed authorities; adminClientDetails caches the client between checks.
 */
package com.sap.xs2.security.admin;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.DOMMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.parse.BasicParserPool;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.client.DefaultOAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A facade to simplify handling of identity zones and connected B2B trust
 * relationships in XS2 platform.
 */
public class IdentityZoneFacade {

	/**
	 * Lazily built REST template. Null means the next getResource() call builds a new one, and
	 * with it a new token. The constructor sets it, and clearResource empties it after every
	 * client update.
	 */
	private OAuth2RestTemplate _resource = null;
	/**
	 * Root of the server. Every endpoint path, which starts with "/", is appended to it as is,
	 * including the token path "/oauth/token".
	 */
	private String baseUrl;

	/**
	 * The client this facade logs in as. It is also the client whose authorities the check methods
	 * extend and shrink.
	 */
	private String clientId;
	private String clientSecret;
	/**
	 * Optional HTTP proxy host. getRestTemplate applies it only when it is non-null and proxyPort
	 * is not -1.
	 */
	private String proxyHost;
	/**
	 * First label of the base URL's host, defaulting to "uaa". The role methods compare the zone
	 * argument with it to decide whether the zone admin scope and the zone header are needed. A
	 * host "t1.a.b" gives "t1".
	 */
	private String uaaHost = "uaa";

	/**
	 * -1 means no proxy port was given, which turns proxy use off.
	 */
	private int proxyPort = -1;

	private static final Log logger = LogFactory.getLog(IdentityZoneFacade.class);

	/**
	 * Cached details of the facade's own client, read by both check methods. It is set back to
	 * null whenever the facade changes that client's authorities, so the next check reloads it
	 * from the server.
	 */
	private BaseClientDetails adminClientDetails = null;

	/**
	 * Default authorities for tenant admin clients, six in total. The create methods that take a
	 * Set fall back to this list when the set is null.
	 */
	private List<SimpleGrantedAuthority> tenantAdminAuthorities = Arrays.asList(
			new SimpleGrantedAuthority("xs_authorization.read"), new SimpleGrantedAuthority("xs_authorization.write"),
			new SimpleGrantedAuthority("idps.read"), new SimpleGrantedAuthority("idps.write"),
			new SimpleGrantedAuthority("clients.read"), new SimpleGrantedAuthority("scim.read"));
	/**
	 * The six tenant admin authorities plus scim.write and password.write. Only the SAP variants
	 * of the create and update methods use this list.
	 */
	private List<SimpleGrantedAuthority> sapAdminAuthorities = Arrays.asList(
			new SimpleGrantedAuthority("xs_authorization.read"), new SimpleGrantedAuthority("xs_authorization.write"),
			new SimpleGrantedAuthority("idps.read"), new SimpleGrantedAuthority("idps.write"),
			new SimpleGrantedAuthority("clients.read"), new SimpleGrantedAuthority("scim.read"),
			new SimpleGrantedAuthority("scim.write"), new SimpleGrantedAuthority("password.write"));

	/**
	 * Proxy-less constructor. Passing null and -1 makes getRestTemplate skip the proxy factory.
	 */
	public IdentityZoneFacade(String baseUrl, String clientId, String clientSecret) {
		this(baseUrl, clientId, clientSecret, null, -1);
	}

	/**
	 * Stores the settings, derives uaaHost from the base URL and builds the first template; it
	 * makes no request of its own.
	 */
	public IdentityZoneFacade(String baseUrl, String clientId, String clientSecret, String proxyHost, int proxyPort) {
		this.baseUrl = baseUrl;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		try {
			// A malformed baseUrl is swallowed, and a host without a dot also keeps uaaHost at
			// "uaa". For "t1.a.b", indexOf finds the dot at 2 and substring(0, 2) yields "t1".
			String host = new URL(baseUrl).getHost();
			if (host.contains("."))
				uaaHost = host.substring(0, host.indexOf("."));
		} catch (MalformedURLException e) {
			// ignore
		}
		// The token endpoint is always baseUrl plus "/oauth/token"; getResource rebuilds the
		// template with the same arguments.
		this._resource = getRestTemplate(baseUrl + "/oauth/token", clientId, clientSecret, proxyHost, proxyPort);
	}

	/**
	 * Builds a template that requests tokens with the client-credentials grant from tokenUrl.
	 * Being protected, it can be overridden, and both the constructor and getResource create their
	 * templates only through it.
	 */
	protected OAuth2RestTemplate getRestTemplate(String tokenUrl, String clientId, String clientSecret,
			String proxyHost, int proxyPort) throws RestClientException {

		ClientCredentialsResourceDetails resource = new ClientCredentialsResourceDetails();
		resource.setAccessTokenUri(tokenUrl);
		resource.setClientId(clientId);
		resource.setClientSecret(clientSecret);
		resource.setGrantType("client_credentials");

		// Each template gets its own request and client context, so a token cached in one template
		// is not seen by the next. Dropping _resource therefore forces a new token.
		AccessTokenRequest atr = new DefaultAccessTokenRequest();
		OAuth2RestTemplate client = new OAuth2RestTemplate(resource, new DefaultOAuth2ClientContext(atr));

		// Both a host and a port other than -1 are needed; otherwise the template keeps its
		// default request factory and connects directly.
		if (proxyHost != null && proxyPort != -1) {
			SimpleClientHttpRequestFactory proxiedRequestFactory = new SimpleClientHttpRequestFactory();
			if (proxyHost != null)
				proxiedRequestFactory
						.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
			client.setRequestFactory(proxiedRequestFactory);
		}
		return client;
	}

	/**
	 * Recreates the template after clearResource with the values stored at construction time, so
	 * callers never see null.
	 */
	private OAuth2RestTemplate getResource() {
		if (this._resource == null) {
			this._resource = getRestTemplate(baseUrl + "/oauth/token", clientId, clientSecret, proxyHost, proxyPort);
		}
		return this._resource;
	}

	private void clearResource() {
		// since client authorities could have been updated we need to get a new Oauth2RestTemplate to refresh
		// the cached token.
		this._resource = null;
	}

	/**
	 * Needs zones.read on the facade's client. The check adds it when missing, and unlike the zone
	 * admin scope it is not removed afterwards.
	 */
	public List<IdentityZone> getIdentityZones() throws RestClientException, UnsupportedEncodingException {
		checkClientOrUpdateAuthorities("zones.read");
		IdentityZone[] identityZones = getResource().getForObject(baseUrl + "/identity-zones", IdentityZone[].class);
		// Wraps the returned array in a fixed-size list backed by that array.
		return Arrays.asList(identityZones);
	}

	/**
	 * The zone id fills the {zone} placeholder from the params map, so the template URL-encodes it
	 * rather than it being concatenated into the path.
	 */
	public IdentityZone getIdentityZone(String zoneId) throws RestClientException, UnsupportedEncodingException {
		checkClientOrUpdateAuthorities("zones.read");
		Map<String, String> params = new HashMap<String, String>();
		params.put("zone", zoneId);
		return getResource().getForObject(baseUrl + "/identity-zones/{zone}", IdentityZone.class, params);
	}

	/**
	 * Requires zones.write, which stays on the client once added. The zone is POSTed as JSON, and
	 * the server's stored version is returned.
	 */
	public IdentityZone createIdentityZone(IdentityZone identityZone) throws RestClientException, UnsupportedEncodingException {
		checkClientOrUpdateAuthorities("zones.write");
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
		headers.add("Accept", "application/json");
		headers.add("Content-Type", "application/json");

		HttpEntity<IdentityZone> postEntityData = new HttpEntity<IdentityZone>(identityZone, headers);
		ResponseEntity<IdentityZone> result = this.getResource().exchange(baseUrl + "/identity-zones/", HttpMethod.POST, postEntityData,
				IdentityZone.class);
		return result.getBody();
	}

	/**
	 * Sends a DELETE whose entity carries only headers. The raw HttpEntity is why the unchecked
	 * warning is suppressed. The body the server returns for the removed zone is passed back.
	 */
	public IdentityZone deleteIdentityZone(String identityZone) throws RestClientException, UnsupportedEncodingException {
		checkClientOrUpdateAuthorities("zones.write");
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
		headers.add("Accept", "application/json");
		headers.add("Content-Type", "application/json");
		@SuppressWarnings("unchecked")
		HttpEntity<IdentityZone> getEntity = new HttpEntity(headers);
		Map<String, String> params = new HashMap<String, String>();
		params.put("zone", identityZone);
		ResponseEntity<IdentityZone> result = this.getResource().exchange(baseUrl + "/identity-zones/{zone}", HttpMethod.DELETE, getEntity,
				IdentityZone.class, params);

		return result.getBody();
	}

	/**
	 * The zone's own id fills the {zone} placeholder, so the object passed in must already carry
	 * the id of the zone to replace.
	 */
	public IdentityZone updateIdentityZone(IdentityZone identityZone) throws RestClientException, UnsupportedEncodingException {

		checkClientOrUpdateAuthorities("zones.write");
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
		headers.add("Accept", "application/json");
		headers.add("Content-Type", "application/json");

		Map<String, String> params = new HashMap<String, String>();
		params.put("zone", identityZone.getId());

		HttpEntity<IdentityZone> postEntityData = new HttpEntity<IdentityZone>(identityZone, headers);

		ResponseEntity<IdentityZone> result = this.getResource().exchange(baseUrl + "/identity-zones/{zone}", HttpMethod.PUT, postEntityData,
				IdentityZone.class, params);

		// raiseRestClientException always throws, so a non-2xx reply ends in a RestClientException
		// rather than null.
		if (result.getStatusCode().is2xxSuccessful()) {
			return result.getBody();
		} else {
			raiseRestClientException(baseUrl + "/identity-providers", result);
		}
		return null;
	}

	/**
	 * Returns null without any request when baseUrl or identityZone is null. If the base host
	 * starts with the zone name, compared in lower case, the request runs in the host's own zone
	 * with neither extra scope nor zone header. With host "t1.a.b", zone "T1" needs nothing, while
	 * zone "t2" adds zones.t2.admin and sends X-Identity-Zone-Id: t2.
	 */
	public List<IdentityProvider> getSAMLIdentityProviders(String identityZone, boolean active) throws RestClientException,
			UnsupportedEncodingException, MalformedURLException {
		// The zone admin scope is derived from the zone id, so zone "t1" gives "zones.t1.admin".
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;

		if (baseUrl != null && identityZone != null) {
			try {
				MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
				if (!new URL(baseUrl).getHost().toLowerCase(new Locale("utf-8"))
						.startsWith(identityZone.toLowerCase(new Locale("utf-8")))) {
					clientUpdated = checkClientOrUpdateAuthorities(scope);
					headers.add("X-Identity-Zone-Id", identityZone);
				}
				headers.add("Accept", "application/json");
				headers.add("Content-Type", "application/json");

				HttpEntity<IdentityProvider> getEntityData = new HttpEntity<IdentityProvider>(headers);

				ResponseEntity<IdentityProvider[]> result = this.getResource().exchange(baseUrl + "/identity-providers",
						HttpMethod.GET, getEntityData, IdentityProvider[].class);

				if (result.getStatusCode().is2xxSuccessful()) {
					return Arrays.asList(result.getBody());
				} else {
					raiseRestClientException(baseUrl + "/identity-providers", result);
				}
			} finally {
				// Only a scope this call added is removed, so a scope the client already held
				// before the call stays in place.
				if (clientUpdated) {
					checkClientOrDeleteAuthority(scope);
				}
			}
		}
		return null;
	}

	/**
	 * Reads a client in the zone of the token's own server without any authority check. The check
	 * and update helpers call it to load the facade's own client from the server.
	 */
	public BaseClientDetails getOAuthClientInfo(String clientId) throws RestClientException, UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("clientid", clientId);
		return this.getResource().getForObject(baseUrl + "/oauth/clients/{clientid}", BaseClientDetails.class, params);
	}

	/**
	 * Reads a client inside another zone. This needs the zone admin scope on the facade's client
	 * and the zone header on the request.
	 */
	public BaseClientDetails getOAuthClientInfo(String identityZone, String clientId) throws RestClientException, UnsupportedEncodingException {
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			clientUpdated = checkClientOrUpdateAuthorities(scope);

			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");
			headers.add("X-Identity-Zone-Id", identityZone);

			Map<String, String> params = new HashMap<String, String>();
			params.put("clientid", clientId);

			HttpEntity<IdentityProvider> getEntityData = new HttpEntity<IdentityProvider>(headers);
			ResponseEntity<BaseClientDetails> result = this.getResource().exchange(baseUrl + "/oauth/clients/{clientid}", HttpMethod.GET, getEntityData,
					BaseClientDetails.class, params);
			// The return value is computed before the finally block runs, so removing the scope
			// cannot change what is returned.
			return result.getBody();
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
	}

	/**
	 * PUTs the complete client details back under the client's own id.
	 */
	private BaseClientDetails updateClient(BaseClientDetails clientDetails) throws RestClientException, UnsupportedEncodingException {
		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
		headers.add("Accept", "application/json");
		headers.add("Content-Type", "application/json");

		Map<String, String> params = new HashMap<String, String>();
		params.put("clientid", clientDetails.getClientId());
		HttpEntity<BaseClientDetails> postEntityData = new HttpEntity<BaseClientDetails>(clientDetails, headers);
		ResponseEntity<BaseClientDetails> result = this.getResource().exchange(baseUrl + "/oauth/clients/{clientid}", HttpMethod.PUT,
				postEntityData, BaseClientDetails.class, params);
		// since client authorities could have been updated we need to get a new Oauth2RestTemplate to refresh
		// the cached token.
		clearResource();
		// clearResource has already run before this check, so whenever exchange returns, the old
		// template is gone regardless of the status.
		if (result.getStatusCode().is2xxSuccessful()) {
			return result.getBody();
		} else {
			raiseRestClientException(baseUrl + "/oauth/clients/" + clientDetails.getClientId(), result);
		}
		return null;
	}

	/**
	 * Deletes a client inside the given zone, with the zone admin scope held only for the length
	 * of the call.
	 */
	public BaseClientDetails deleteTenantAdminClient(String identityZone, String clientId) throws RestClientException,
			UnsupportedEncodingException {
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			clientUpdated = checkClientOrUpdateAuthorities(scope);
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();

			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");
			headers.add("X-Identity-Zone-Id", identityZone);
			Map<String, String> params = new HashMap<String, String>();
			params.put("clientid", clientId);

			@SuppressWarnings("unchecked")
			HttpEntity<BaseClientDetails> getEntity = new HttpEntity(headers);

			ResponseEntity<BaseClientDetails> clientDetailsResponseEntity = this.getResource().exchange(baseUrl + "/oauth/clients/{clientid}",
					HttpMethod.DELETE, getEntity, BaseClientDetails.class, params);
			if (clientDetailsResponseEntity.getStatusCode().is2xxSuccessful()) {
				return clientDetailsResponseEntity.getBody();
			} else {
				raiseRestClientException(baseUrl + "/oauth/clients/", clientDetailsResponseEntity);
			}
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
		return null;
	}

	/**
	 * Sets the client's authorities to the default tenant admin list first, then sets the new
	 * secret.
	 */
	public BaseClientDetails updateTenantAdminClient(String identityZone, String clientId, String clientSecret) throws RestClientException,
			UnsupportedEncodingException {
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			// The zone admin scope is held across both calls, so the update below finds it in place
			// and neither adds nor removes it again.
			clientUpdated = checkClientOrUpdateAuthorities(scope);
			BaseClientDetails clientDetails = this.updateTenantAdminClient(identityZone, clientId, this.tenantAdminAuthorities);
			// A client PUT leaves the secret as it was, so the new one goes to the client's secret
			// endpoint.
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();

			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");
			headers.add("X-Identity-Zone-Id", identityZone);
			Map<String, String> secret = new HashMap<String, String>();
			secret.put("clientId", clientId);
			secret.put("secret", clientSecret);

			this.getResource().exchange(baseUrl + "/oauth/clients/{clientid}/secret", HttpMethod.PUT,
					new HttpEntity<Map<String, String>>(secret, headers), Void.class, clientId);
			return clientDetails;
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
	}

	/**
	 * Re-applies the wider SAP admin authority list to an existing client in the zone.
	 */
	public BaseClientDetails updateSAPTenantAdminClient(String identityZone, String clientId) throws RestClientException,
			UnsupportedEncodingException {
		return this.updateTenantAdminClient(identityZone, clientId, this.sapAdminAuthorities);
	}

	/**
	 * Re-applies the default tenant admin authority list to an existing client in the zone.
	 */
	public BaseClientDetails updateTenantAdminClient(String identityZone, String clientId) throws RestClientException,
			UnsupportedEncodingException {
		return this.updateTenantAdminClient(identityZone, clientId, this.tenantAdminAuthorities);
	}

	/**
	 * Reads the current client in the zone, overwrites its authorities, grant types, scope, id and
	 * token lifetimes, and PUTs it back. Fields not set here keep the values read from the server.
	 */
	public BaseClientDetails updateTenantAdminClient(String identityZone, String clientId,
			List<SimpleGrantedAuthority> authorities) throws RestClientException, UnsupportedEncodingException {
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			clientUpdated = checkClientOrUpdateAuthorities(scope);
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();

			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");
			headers.add("X-Identity-Zone-Id", identityZone);
			Map<String, String> params = new HashMap<String, String>();
			params.put("clientid", clientId);
			@SuppressWarnings("unchecked")
			HttpEntity<BaseClientDetails> getEntity = new HttpEntity(headers);

			ResponseEntity<BaseClientDetails> clientDetailsResponseEntity = this.getResource().exchange(baseUrl + "/oauth/clients/{clientid}",
					HttpMethod.GET, getEntity, BaseClientDetails.class, params);
			BaseClientDetails clientDetails = clientDetailsResponseEntity.getBody();

			// Both access and refresh tokens last 600 seconds, ten minutes. The client gets only
			// the client_credentials grant and the single scope "uaa.none".
			clientDetails.setAccessTokenValiditySeconds(600);
			clientDetails.setAuthorities(authorities);
			clientDetails.setAuthorizedGrantTypes(Arrays.asList("client_credentials"));
			clientDetails.setClientId(clientId);
			clientDetails.setScope(Arrays.asList("uaa.none"));
			clientDetails.setRefreshTokenValiditySeconds(600);

			HttpEntity<BaseClientDetails> postEntityData = new HttpEntity<BaseClientDetails>(clientDetails, headers);
			ResponseEntity<BaseClientDetails> result = this.getResource().exchange(baseUrl + "/oauth/clients/{clientid}", HttpMethod.PUT,
					postEntityData, BaseClientDetails.class, params);

			if (result.getStatusCode().is2xxSuccessful()) {
				return result.getBody();
			} else {
				raiseRestClientException(baseUrl + "/oauth/clients/", result);
			}
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
		return null;
	}

	/**
	 * Creates a client in the zone with the default tenant admin authorities.
	 */
	public BaseClientDetails createTenantAdminClient(String identityZone, String clientId, String clientSecret) throws RestClientException,
			UnsupportedEncodingException {
		return this.createTenantAdminClient(identityZone, clientId, clientSecret, this.tenantAdminAuthorities);
	}

	/**
	 * Creates a client in the zone with the SAP admin authority list.
	 */
	public BaseClientDetails createSAPTenantAdminClient(String identityZone, String clientId, String clientSecret)
			throws RestClientException, UnsupportedEncodingException {
		return this.createTenantAdminClient(identityZone, clientId, clientSecret, this.sapAdminAuthorities);
	}

	/**
	 * Builds a new client from scratch with the given authorities, the client_credentials grant,
	 * scope "uaa.none" and 600-second tokens, and POSTs it into the zone.
	 */
	public BaseClientDetails createTenantAdminClient(String identityZone, String clientId, String clientSecret,
			List<SimpleGrantedAuthority> authorities) throws RestClientException, UnsupportedEncodingException {
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			clientUpdated = checkClientOrUpdateAuthorities(scope);
			BaseClientDetails clientDetails = new BaseClientDetails();
			clientDetails.setAccessTokenValiditySeconds(600);
			clientDetails.setAuthorities(authorities);
			clientDetails.setAuthorizedGrantTypes(Arrays.asList("client_credentials"));
			clientDetails.setClientId(clientId);
			clientDetails.setClientSecret(clientSecret);
			clientDetails.setScope(Arrays.asList("uaa.none"));
			clientDetails.setRefreshTokenValiditySeconds(600);

			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");
			headers.add("X-Identity-Zone-Id", identityZone);

			HttpEntity<BaseClientDetails> postEntityData = new HttpEntity<BaseClientDetails>(clientDetails, headers);
			ResponseEntity<BaseClientDetails> result = this.getResource().exchange(baseUrl + "/oauth/clients", HttpMethod.POST,
					postEntityData, BaseClientDetails.class);

			if (result.getStatusCode().is2xxSuccessful()) {
				return result.getBody();
			} else {
				raiseRestClientException(baseUrl + "/oauth/clients/", result);
			}
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
		return null;
	}

	/**
	 * Create a tenant admin client with customizable scopes and grant types.
	 */
	public BaseClientDetails createTenantAdminClient(String identityZone, String clientId, String clientSecret,
			Set<String> authorities, Collection<String> grant_types, Collection<String> scopes) throws RestClientException,
			UnsupportedEncodingException {
		// A null argument falls back to a default: authorities to tenantAdminAuthorities, grant
		// types to client_credentials, scopes to "uaa.none". Given strings become authorities
		// through AuthorityUtils, so {"a","b"} becomes two authorities, "a" and "b".
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			clientUpdated = checkClientOrUpdateAuthorities(scope);
			BaseClientDetails clientDetails = new BaseClientDetails();
			clientDetails.setAccessTokenValiditySeconds(600);
			clientDetails.setAuthorities(authorities == null ? this.tenantAdminAuthorities : AuthorityUtils
					.createAuthorityList(authorities.toArray(new String[authorities.size()])));
			clientDetails.setAuthorizedGrantTypes(grant_types == null ? Arrays.asList("client_credentials") : grant_types);
			clientDetails.setClientId(clientId);
			clientDetails.setClientSecret(clientSecret);
			clientDetails.setScope(scopes == null ? Arrays.asList("uaa.none") : scopes);
			clientDetails.setRefreshTokenValiditySeconds(600);
			if (scopes != null)
				clientDetails.setAutoApproveScopes(scopes); // prevent manual approval of scopes for user flows

			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");
			headers.add("X-Identity-Zone-Id", identityZone);

			HttpEntity<BaseClientDetails> postEntityData = new HttpEntity<BaseClientDetails>(clientDetails, headers);
			ResponseEntity<BaseClientDetails> result = this.getResource().exchange(baseUrl + "/oauth/clients", HttpMethod.POST,
					postEntityData, BaseClientDetails.class);

			if (result.getStatusCode().is2xxSuccessful()) {
				return result.getBody();
			} else {
				raiseRestClientException(baseUrl + "/oauth/clients/", result);
			}
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
		return null;
	}

	/**
	 * Create a testclient in the identity zone with a customizable scopes and grant types.
	 * 
	 */

	public BaseClientDetails createTestClient(String identityZone, String clientId, String clientSecret,
			Set<String> authorities, Collection<String> grant_types, Collection<String> scopes) throws RestClientException,
			UnsupportedEncodingException {

		// Passes null additional information, so the created test client gets none.
		return createTestClient(identityZone, clientId, clientSecret, authorities, grant_types, scopes, null);
	}

	/**
	 * Create a testclient in the identity zone with a customizable scopes and grant types and additional information.
	 * @param additionalInformation additional information set on the client if not empty
	 * 
	 */
	public BaseClientDetails createTestClient(String identityZone, String clientId, String clientSecret,
			Set<String> authorities, Collection<String> grant_types, Collection<String> scopes,
			Map<String, Object> additionalInformation)
			throws RestClientException, UnsupportedEncodingException {
		// Follows the same defaults as the custom tenant admin creation, but the stored client id
		// is prefixed, so clientId "app" is created as "test-app".
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			clientUpdated = checkClientOrUpdateAuthorities(scope);
			BaseClientDetails clientDetails = new BaseClientDetails();
			clientDetails.setAccessTokenValiditySeconds(600);
			clientDetails.setAuthorities(authorities == null ? this.tenantAdminAuthorities : AuthorityUtils
					.createAuthorityList(authorities.toArray(new String[authorities.size()])));
			clientDetails.setAuthorizedGrantTypes(grant_types == null ? Arrays.asList("client_credentials") : grant_types);
			clientDetails.setClientId("test-" + clientId);
			clientDetails.setClientSecret(clientSecret);
			clientDetails.setScope(scopes == null ? Arrays.asList("uaa.none") : scopes);
			clientDetails.setRefreshTokenValiditySeconds(600);
			// An empty map is treated like null, so only a map with at least one entry is set on
			// the client.
			if (!(additionalInformation == null || additionalInformation.isEmpty())) {
				clientDetails.setAdditionalInformation(additionalInformation);
			}
			if (scopes != null)
				clientDetails.setAutoApproveScopes(scopes); // prevent manual approval of scopes for user flows in test clients
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");
			headers.add("X-Identity-Zone-Id", identityZone);

			HttpEntity<BaseClientDetails> postEntityData = new HttpEntity<BaseClientDetails>(clientDetails, headers);
			ResponseEntity<BaseClientDetails> result = this.getResource().exchange(baseUrl + "/oauth/clients", HttpMethod.POST,
					postEntityData, BaseClientDetails.class);

			if (result.getStatusCode().is2xxSuccessful()) {
				return result.getBody();
			} else {
				raiseRestClientException(baseUrl + "/oauth/clients/", result);
			}
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
		return null;
	}

	/**
	 * Reads the facade's own client fresh from the server rather than from the cache, adds the
	 * authority and PUTs the whole client. updateClient then drops the template so the new
	 * authority shows up in the next token.
	 */
	private BaseClientDetails updateClientAddAuthority(String scope) throws RestClientException, UnsupportedEncodingException {
		BaseClientDetails clientDetails = this.getOAuthClientInfo(this.clientId);
		clientDetails.getAuthorities().add(new SimpleGrantedAuthority(scope));
		// Emptied before the PUT, so the next check reloads the client and sees the added
		// authority.
		this.adminClientDetails = null; // update cache
		return this.updateClient(clientDetails);
	}

	/**
	 * Removal relies on SimpleGrantedAuthority equality by authority string, so a freshly built
	 * instance matches the one read from the server.
	 */
	private BaseClientDetails updateClientDeleteAuthority(String scope) throws RestClientException, UnsupportedEncodingException {
		BaseClientDetails clientDetails = this.getOAuthClientInfo(this.clientId);
		clientDetails.getAuthorities().remove(new SimpleGrantedAuthority(scope));
		this.adminClientDetails = null; // update cache
		return this.updateClient(clientDetails);
	}

	/**
	 * Check if the authority is present if not add the authority 
	 * @param scope The scope to check for the authority
	 * @return true if authority was updated otherwise false
	 * @throws RestClientException
	 * @throws UnsupportedEncodingException
	 */
	private boolean checkClientOrUpdateAuthorities(String scope) throws RestClientException, UnsupportedEncodingException {
		// Loaded once and then reused until an add or delete clears it.
		if (this.adminClientDetails == null) {
			this.adminClientDetails = this.getOAuthClientInfo(this.clientId);
		}
		// Matches on the authority string. Returning false tells callers nothing was added, so
		// their finally block must not remove it.
		for (GrantedAuthority ga : this.adminClientDetails.getAuthorities()) {
			if (scope.equals(ga.getAuthority())) {
				return false;
			}
		}
		// add admin authority now
		this.updateClientAddAuthority(scope);
		// The cache and template are now both empty. For zone "t1", the first request after this
		// reloads the client and gets a token that includes zones.t1.admin.
		return true;
	}

	/**
	 * Removes the scope only if the client's details list it. Callers reach this right after an
	 * add, when the cache is empty, so it reloads the client, finds the scope and PUTs the client
	 * without it, which drops the template once more.
	 */
	private boolean checkClientOrDeleteAuthority(String scope) throws RestClientException, UnsupportedEncodingException {
		if (this.adminClientDetails == null) {
			this.adminClientDetails = this.getOAuthClientInfo(this.clientId);
		}
		for (GrantedAuthority ga : this.adminClientDetails.getAuthorities()) {
			if (scope.equals(ga.getAuthority())) {
				this.updateClientDeleteAuthority(scope);
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the entity id from the metadata, builds a SAML provider around it and POSTs it. The
	 * zone scope and header follow the same host-prefix rule as getSAMLIdentityProviders.
	 */
	public IdentityProvider addSAMLIdentityProvider(String identityZone, String originKey, byte[] metadata, String linkTitle, boolean visible)
			throws CertificateException, MetadataProviderException, SAXException, IOException, ParserConfigurationException,
			ConfigurationException {
		boolean clientUpdated = false;
		String scope = "zones." + identityZone + ".admin";
		try {
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			if (!new URL(baseUrl).getHost().toLowerCase(new Locale("utf-8"))
					.startsWith(identityZone.toLowerCase(new Locale("utf-8")))) {
				clientUpdated = checkClientOrUpdateAuthorities(scope);
				headers.add("X-Identity-Zone-Id", identityZone);
			}

			// Parsing runs before the provider is built, so invalid metadata throws here and no
			// request is sent. The entity id becomes the provider's name and its entity alias,
			// while originKey becomes the origin key.
			String idpName = getEntityIdFromMetaData(metadata);

			IdentityProvider idp = createSamlProvider(identityZone, originKey, idpName, metadata, linkTitle, visible);

			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");

			HttpEntity<IdentityProvider> postEntityData = new HttpEntity<IdentityProvider>(idp, headers);

			ResponseEntity<IdentityProvider> result = this.getResource().exchange(baseUrl + "/identity-providers", HttpMethod.POST,
					postEntityData, IdentityProvider.class);

			if (result.getStatusCode().is2xxSuccessful()) {
				return result.getBody();
			} else {
				raiseRestClientException(baseUrl + "/identity-providers", result);
			}
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
		return null;
	}

	/**
	 * Takes the definition from the provider's config, stores the metadata bytes decoded as UTF-8
	 * and the link visibility in it, and serializes it back with JsonUtils. The provider is then
	 * PUT by the overload below.
	 */
	public IdentityProvider updateSAMLIdentityProvider(String identityZone, IdentityProvider identityProvider, byte[] metadata, boolean visible)
			throws CertificateException, MetadataProviderException, SAXException, IOException, ParserConfigurationException,
			ConfigurationException {

		IdentityProviderDefinition definition = identityProvider.getConfigValue(IdentityProviderDefinition.class);
		definition.setMetaDataLocation(new String(metadata, "utf-8"));
		definition.setShowSamlLink(visible);

		identityProvider.setConfig(JsonUtils.writeValueAsString(definition));

		return updateSAMLIdentityProvider(identityZone, identityProvider);
	}

	/**
	 * Same as the four-argument update with the login link shown.
	 */
	public IdentityProvider updateSAMLIdentityProvider(String identityZone, IdentityProvider identityProvider, byte[] metadata)
			throws CertificateException, MetadataProviderException, SAXException, IOException, ParserConfigurationException,
			ConfigurationException {

		return updateSAMLIdentityProvider(identityZone, identityProvider, metadata, true);
	}

	/**
	 * PUTs the provider under its own id, so the object must carry the id of an existing provider.
	 */
	public IdentityProvider updateSAMLIdentityProvider(String identityZone, IdentityProvider identityProvider)
			throws CertificateException, MetadataProviderException, SAXException, IOException, ParserConfigurationException,
			ConfigurationException {

		boolean clientUpdated = false;
		String scope = "zones." + identityZone + ".admin";
		try {
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			if (!new URL(baseUrl).getHost().toLowerCase(new Locale("utf-8"))
					.startsWith(identityZone.toLowerCase(new Locale("utf-8")))) {
				clientUpdated = checkClientOrUpdateAuthorities(scope);
				headers.add("X-Identity-Zone-Id", identityZone);
			}
			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");

			Map<String, String> params = new HashMap<String, String>();
			params.put("idp", identityProvider.getId());

			HttpEntity<IdentityProvider> postEntityData = new HttpEntity<IdentityProvider>(identityProvider, headers);

			ResponseEntity<IdentityProvider> result = this.getResource().exchange(baseUrl + "/identity-providers/{idp}", HttpMethod.PUT,
					postEntityData, IdentityProvider.class, params);

			if (result.getStatusCode().is2xxSuccessful()) {
				return result.getBody();
			} else {
				raiseRestClientException(baseUrl + "/identity-providers", result);
			}
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
		return null;
	}

	/**
	 * If any of identityZone, baseUrl or identityProvider is null, it returns null without a
	 * request. Otherwise it sends a DELETE with the provider as body, addressed by its id.
	 */
	public IdentityProvider deleteSAMLIdentityProvider(String identityZone, IdentityProvider identityProvider) throws CertificateException,
			MetadataProviderException, SAXException, IOException, ParserConfigurationException, ConfigurationException {

		if (identityZone != null && baseUrl != null && identityProvider != null) {
			boolean clientUpdated = false;
			String scope = "zones." + identityZone + ".admin";
			try {
				MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
				if (!new URL(baseUrl).getHost().toLowerCase(new Locale("utf-8"))
						.startsWith(identityZone.toLowerCase(new Locale("utf-8")))) {
					clientUpdated = checkClientOrUpdateAuthorities(scope);
					headers.add("X-Identity-Zone-Id", identityZone);
				}
				headers.add("Accept", "application/json");
				headers.add("Content-Type", "application/json");

				Map<String, String> params = new HashMap<String, String>();
				params.put("id", identityProvider.getId());

				HttpEntity<IdentityProvider> postEntityData = new HttpEntity<IdentityProvider>(identityProvider, headers);

				ResponseEntity<IdentityProvider> result = this.getResource().exchange(baseUrl + "/identity-providers/{id}", HttpMethod.DELETE,
						postEntityData, IdentityProvider.class, params);

				if (result.getStatusCode().is2xxSuccessful()) {
					return result.getBody();
				} else {
					raiseRestClientException(baseUrl + "/identity-providers", result);
				}
			} finally {
				if (clientUpdated) {
					checkClientOrDeleteAuthority(scope);
				}
			}
		}
		return null;
	}

	/**
	 * Adds the zone admin scope and sends the zone header only when the zone differs from uaaHost.
	 * xs_authorization.write is added too and left on the client afterwards.
	 */
	public void addRole2RoleCollection(String identityZone, String roleCollectionName, JsonRole role)
			throws RestClientException, UnsupportedEncodingException {
		boolean clientUpdated = false;
		String scope = "zones." + identityZone + ".admin";
		try {
			if (!this.uaaHost.equals(identityZone)) {
				clientUpdated = checkClientOrUpdateAuthorities(scope);
			}
			checkClientOrUpdateAuthorities("xs_authorization.write");
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();

			headers.add("Content-Type", "application/json");
			if (!this.uaaHost.equals(identityZone)) {
				headers.add("X-Identity-Zone-Id", identityZone);
			}
			HttpEntity<JsonRole> postEntityData = new HttpEntity<JsonRole>(role, headers);

			// Only {rolecollectionname} appears in the path; the template ignores the other map
			// entries, and the role itself travels as the PUT body.
			Map<String, String> params = new HashMap<String, String>();
			params.put("rolecollectionname", roleCollectionName);
			params.put("roletemplatename", role.getRoleTemplateName());
			params.put("rolename", role.getName());
			String relativeUrl = "/sap/rest/authorization/rolecollections/{rolecollectionname}/roles";

			getResource().put(baseUrl + relativeUrl, postEntityData, params);
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
	}

	/**
	 * Uses the same uaaHost rule for the scope and header. The path is built from the role's
	 * template app id, template name and name, and the role is POSTed as the body.
	 */
	public JsonRole createRoleFromRoleTemplate(String identityZone, JsonRole role) throws RestClientException, UnsupportedEncodingException {
		boolean clientUpdated = false;
		String scope = "zones." + identityZone + ".admin";
		try {
			if (!this.uaaHost.equals(identityZone)) {
				clientUpdated = checkClientOrUpdateAuthorities(scope);
			}
			checkClientOrUpdateAuthorities("xs_authorization.write");
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();

			headers.add("Content-Type", "application/json");
			if (!this.uaaHost.equals(identityZone)) {
				headers.add("X-Identity-Zone-Id", identityZone);
			}
			HttpEntity<JsonRole> postEntityData = new HttpEntity<JsonRole>(role, headers);

			Map<String, String> params = new HashMap<String, String>();
			params.put("roletemplateappid", role.getRoleTemplateAppId());
			params.put("roletemplatename", role.getRoleTemplateName());
			params.put("rolename", role.getName());
			String relativeUrl = "/sap/rest/authorization/apps/{roletemplateappid}/roletemplates/{roletemplatename}/roles/{rolename}";

			return getResource().postForObject(baseUrl + relativeUrl, postEntityData, JsonRole.class, params);
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
	}

	/**
	 * Makes two POSTs with the same header-only entity and params. The first creates the
	 * collection with the description as a query parameter. The second maps the SAML attribute
	 * "Groups" equals samlGroup from the given IdP entity to that collection.
	 */
	public JsonRoleCollection createRoleCollection(String identityZone, String roleCollectionName, String description, String entityId,
			String samlGroup) throws RestClientException, UnsupportedEncodingException {
		boolean clientUpdated = false;
		String scope = "zones." + identityZone + ".admin";
		try {
			if (!this.uaaHost.equals(identityZone)) {
				clientUpdated = checkClientOrUpdateAuthorities(scope);
			}

			checkClientOrUpdateAuthorities("xs_authorization.write");
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");

			if (!this.uaaHost.equals(identityZone)) {
				headers.add("X-Identity-Zone-Id", identityZone);
			}
			HttpEntity<IdentityProvider> postEntityData = new HttpEntity<IdentityProvider>(headers);

			Map<String, String> params = new HashMap<String, String>();
			params.put("rolecollectionname", roleCollectionName);
			params.put("description", description);
			params.put("entityid", entityId);
			params.put("attributeName", "Groups");
			params.put("operator", "equals");
			params.put("attributeValue", samlGroup);

			ResponseEntity<JsonRoleCollection> resultCreateRoleCollection = this
					.getResource()
					.exchange(
							baseUrl + "/sap/rest/authorization/rolecollections/{rolecollectionname}?description={description}",
							HttpMethod.POST, postEntityData,
							JsonRoleCollection.class, params);
			// A failed creation throws here, so the mapping is never attempted.
			if (!resultCreateRoleCollection.getStatusCode().is2xxSuccessful()) {
				raiseRestClientException(baseUrl + "/sap/rest/authorization/rolecollections", resultCreateRoleCollection);
			}

			ResponseEntity<Object> resultMapSAMLGroup = this
					.getResource()
					.exchange(
							baseUrl + "/sap/rest/authorization/saml-IdP/{entityid}/saml-attribute/{attributeName}/{operator}/{attributeValue}/rolecollections/{rolecollectionname}",
							HttpMethod.POST, postEntityData,
							Object.class, params);
			// A failure here throws after the collection was already created, and the created
			// collection stays on the server.
			if (!resultMapSAMLGroup.getStatusCode().is2xxSuccessful()) {
				raiseRestClientException(baseUrl + "/sap/rest/authorization/saml-IdP/", resultMapSAMLGroup);
			}

			return resultCreateRoleCollection.getBody();
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
	}

	/**
	 * Variant that reports the outcome as a boolean instead of throwing. Any exception yields
	 * false. It adds xs_authorization.write before the zone scope, and it skips the zone header
	 * only for the literal zone "uaa", not for uaaHost.
	 */
	public boolean createRoleCollection(String identityZone, String roleCollectionName, String description) {
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			checkClientOrUpdateAuthorities("xs_authorization.write");
			clientUpdated = checkClientOrUpdateAuthorities(scope);
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");

			if (!"uaa".equals(identityZone)) {
				headers.add("X-Identity-Zone-Id", identityZone);
			}

			HttpEntity<IdentityProvider> postEntityData = new HttpEntity<IdentityProvider>(headers);

			Map<String, String> params = new HashMap<String, String>();
			params.put("rolecollectionname", roleCollectionName);
			params.put("description", description);

			ResponseEntity<JsonRoleCollection> resultCreateRoleCollection = this
					.getResource()
					.exchange(
							baseUrl + "/sap/rest/authorization/rolecollections/{rolecollectionname}?description={description}",
							HttpMethod.POST, postEntityData,
							JsonRoleCollection.class, params);

			// Removed here on the normal path; the catch block below repeats the removal after any
			// failure and ignores errors from it.
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
			return resultCreateRoleCollection.getStatusCode().is2xxSuccessful();
		} catch (Exception e) {
			if (clientUpdated) {
				try {
					checkClientOrDeleteAuthority(scope);
				} catch (RestClientException | UnsupportedEncodingException e1) {
					// ignore
				}
			}
			return false;
		}
	}

	/**
	 * Same pattern as the boolean createRoleCollection: it returns true only for a 2xx reply and
	 * false for any exception, after trying to remove an added zone scope.
	 */
	public boolean deleteRoleCollection(String identityZone, String roleCollectionName) {
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			checkClientOrUpdateAuthorities("xs_authorization.write");
			clientUpdated = checkClientOrUpdateAuthorities(scope);
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");

			if (!"uaa".equals(identityZone)) {
				headers.add("X-Identity-Zone-Id", identityZone);
			}

			HttpEntity<IdentityProvider> postEntityData = new HttpEntity<IdentityProvider>(headers);

			Map<String, String> params = new HashMap<String, String>();
			params.put("rolecollectionname", roleCollectionName);

			ResponseEntity<JsonRoleCollection> resultDeleteRoleCollection = this
					.getResource()
					.exchange(
							baseUrl + "/sap/rest/authorization/rolecollections/{rolecollectionname}",
							HttpMethod.DELETE, postEntityData,
							JsonRoleCollection.class, params);
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
			return resultDeleteRoleCollection.getStatusCode().is2xxSuccessful();
		} catch (Exception e) {
			if (clientUpdated) {
				try {
					checkClientOrDeleteAuthority(scope);
				} catch (RestClientException | UnsupportedEncodingException e1) {
					// ignore
				}
			}
			return false;
		}
	}

	/**
	 * Runs three calls in order: create the collection with its SAML group mapping, create the
	 * role from the template, then add the role to the collection. Each call takes and releases
	 * the zone scope on its own, and a failure leaves the earlier steps in place on the server.
	 */
	public void createAndMapRoleCollection(String identityZone, String xsAppId, String roleTemplateName, String roleName, String samlEntityId,
			String samlGroupId, String roleCollectionName) throws RestClientException, UnsupportedEncodingException {

		createRoleCollection(identityZone, roleCollectionName, "bootstrap role collection", samlEntityId, samlGroupId);

		JsonRole role = new JsonRole();
		role.setIdentityZone(identityZone);
		role.setName(roleName);
		role.setRoleTemplateAppId(xsAppId);
		role.setRoleTemplateName(roleTemplateName);
		createRoleFromRoleTemplate(identityZone, role);

		addRole2RoleCollection(identityZone, roleCollectionName, role);
	}

	/**
	 * Maps the SAML attribute "Groups" equals samlGroup from the IdP entityId to an existing role
	 * collection. The description entry is not used by the path.
	 */
	public void mapIdpAttribute2RoleCollection(String identityZone, String entityId, String samlGroup, String roleCollectionName)
			throws RestClientException, UnsupportedEncodingException {
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			clientUpdated = checkClientOrUpdateAuthorities(scope);
			checkClientOrUpdateAuthorities("xs_authorization.write");
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");

			if (!"uaa".equals(identityZone)) {
				headers.add("X-Identity-Zone-Id", identityZone);
			}
			HttpEntity<IdentityProvider> postEntityData = new HttpEntity<IdentityProvider>(headers);

			Map<String, String> params = new HashMap<String, String>();
			params.put("rolecollectionname", roleCollectionName);
			params.put("description", "bootstrap role collection");
			params.put("entityid", entityId);
			params.put("attributeName", "Groups");
			params.put("operator", "equals");
			params.put("attributeValue", samlGroup);

			ResponseEntity<Object> resultMapSAMLGroup = this
					.getResource()
					.exchange(
							baseUrl + "/sap/rest/authorization/saml-IdP/{entityid}/saml-attribute/{attributeName}/{operator}/{attributeValue}/rolecollections/{rolecollectionname}",
							HttpMethod.POST, postEntityData,
							Object.class, params);

			if (!resultMapSAMLGroup.getStatusCode().is2xxSuccessful()) {
				raiseRestClientException(baseUrl + "/sap/rest/authorization/saml-IdP/", resultMapSAMLGroup);
			}
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
	}

	/**
	 * Removes the mapping created by mapIdpAttribute2RoleCollection. The placeholders {Id} and
	 * {roleCollectionName} are matched to map keys of exactly those names.
	 */
	public void deleteIdpAttributeRoleCollection(String identityZone, String entityId, String samlGroup, String roleCollectionName)
			throws RestClientException, UnsupportedEncodingException {
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			clientUpdated = checkClientOrUpdateAuthorities(scope);
			checkClientOrUpdateAuthorities("xs_authorization.write");
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");

			if (!"uaa".equals(identityZone)) {
				headers.add("X-Identity-Zone-Id", identityZone);
			}
			HttpEntity<IdentityProvider> postEntityData = new HttpEntity<IdentityProvider>(headers);

			Map<String, String> params = new HashMap<String, String>();
			params.put("roleCollectionName", roleCollectionName);
			params.put("description", "bootstrap role collection");
			params.put("Id", entityId);
			params.put("attributeName", "Groups");
			params.put("operator", "equals");
			params.put("attributeValue", samlGroup);

			ResponseEntity<Object> resultUnmapSAMLGroup = this
					.getResource()
					.exchange(
							baseUrl + "/sap/rest/authorization/saml-IdP/{Id}/saml-attribute/{attributeName}/{operator}/{attributeValue}/rolecollections/{roleCollectionName}",
							HttpMethod.DELETE, postEntityData,
							Object.class, params);

			if (!resultUnmapSAMLGroup.getStatusCode().is2xxSuccessful()) {
				raiseRestClientException(baseUrl + "/sap/rest/authorization/saml-IdP/", resultUnmapSAMLGroup);
			}
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
	}

	/**
	 * Always throws after logging. That is why the callers' trailing return null is reached only
	 * through branches that send no request.
	 */
	private void raiseRestClientException(String url, ResponseEntity<?> result) {
		logger.warn(String.format("Communication to %s failed with status status %s", url, result.getStatusCode().toString()));
		throw new RestClientException(String.format("Communication to %s failed with status status %s", url, result.getStatusCode()
				.toString()));
	}

	/**
	 * Parses the metadata with DOCTYPE declarations and external entities turned off, loads it
	 * into an OpenSAML provider that requires valid metadata, and returns the entity id. The root
	 * element must be a single EntityDescriptor, because the cast below throws for any other root
	 * type.
	 */
	public String getEntityIdFromMetaData(byte[] metadataDocumentData) throws MetadataProviderException, SAXException, IOException,
			ParserConfigurationException, ConfigurationException, CertificateException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		// No external entities allowed
		dbf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/validation", false);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// With this feature set, any document containing a DOCTYPE declaration fails to parse with
		// a SAXException.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setValidating(false);
		// Namespace awareness is needed so that OpenSAML can recognize the SAML metadata elements.
		dbf.setNamespaceAware(true);
		dbf.setExpandEntityReferences(false);
		
		Document metadataDocument = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(metadataDocumentData));

		DOMMetadataProvider idpMetaDataProvider = new DOMMetadataProvider(metadataDocument.getDocumentElement());
		idpMetaDataProvider.setRequireValidMetadata(true);
		idpMetaDataProvider.setParserPool(new BasicParserPool());
		// initialize() must run before getMetadata(), and it is where metadata validation takes
		// place.
		idpMetaDataProvider.initialize();

		EntityDescriptor idpEntityDescriptor = (EntityDescriptor) idpMetaDataProvider.getMetadata();
		return idpEntityDescriptor.getEntityID();
	}

	/**
	 * Creates an active provider of type "saml" whose config is the serialized definition. The
	 * visible flag overrides the true default that createIDPDefinition sets.
	 */
	private IdentityProvider createSamlProvider(String identityZone, String originKey, String idpName, byte[] metadata,
			String title, boolean visible) throws JsonProcessingException, UnsupportedEncodingException {
		IdentityProviderDefinition definition = createIDPDefinition(identityZone, idpName, metadata, title);
		definition.setShowSamlLink(visible);
		IdentityProvider provider = new IdentityProvider();
		provider.setActive(true);
		provider.setConfig(JsonUtils.writeValueAsString(definition));
		provider.setIdentityZoneId(identityZone);
		provider.setOriginKey(originKey);
		provider.setName(idpName);
		provider.setType("saml");
		return provider;
	}

	/**
	 * The metadata bytes are decoded as UTF-8 and stored inline as the metadata location. The
	 * name-ID format is e-mail, the assertion consumer index is 0 and the metadata trust check is
	 * off; the originKey argument becomes the entity alias.
	 */
	private IdentityProviderDefinition createIDPDefinition(String zoneId, String originKey, byte[] metaData, String title)
			throws UnsupportedEncodingException {
		IdentityProviderDefinition def = new IdentityProviderDefinition();
		def.setZoneId(zoneId);
		def.setMetaDataLocation(new String(metaData, "utf-8"));
		def.setNameID("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
		def.setAssertionConsumerIndex(0);
		def.setMetadataTrustCheck(false);
		def.setShowSamlLink(true);
		def.setIdpEntityAlias(originKey);
		def.setLinkText(title);

		return def;
	}

	/**
	 * Lists all zones, finds the one whose name equals identityZone, sets its logout redirect URL
	 * and PUTs the zone back under its id. If no name matches, it returns without any update. Only
	 * the zone admin scope is removed afterwards; xs_authorization.write and zones.write stay.
	 */
	public void updateLogoutPath(String identityZone, String logoutUrl) throws RestClientException, UnsupportedEncodingException {
		String scope = "zones." + identityZone + ".admin";
		boolean clientUpdated = false;
		try {
			clientUpdated = checkClientOrUpdateAuthorities(scope);
			checkClientOrUpdateAuthorities("xs_authorization.write");
			checkClientOrUpdateAuthorities("zones.write");
			MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
			// After the loop this holds the matching zone, but it is used only when id was set, so
			// a non-matching last element is never sent.
			org.cloudfoundry.identity.uaa.zone.IdentityZone cfZone = null;
			headers.add("Accept", "application/json");
			headers.add("Content-Type", "application/json");

			if (!"uaa".equals(identityZone)) {
				headers.add("X-Identity-Zone-Id", identityZone);
			}

			HttpEntity<String> noData = new HttpEntity<String>(headers);

			Map<String, String> params = new HashMap<String, String>();

			ResponseEntity<org.cloudfoundry.identity.uaa.zone.IdentityZone[]> result = this.getResource().exchange(baseUrl + "/identity-zones",
					HttpMethod.GET, noData, org.cloudfoundry.identity.uaa.zone.IdentityZone[].class);

			if (!result.getStatusCode().is2xxSuccessful()) {
				raiseRestClientException(baseUrl + "/identity-zones", result);
			}

			String id = null;

			List<org.cloudfoundry.identity.uaa.zone.IdentityZone> idList = Arrays.asList(result.getBody());
			for (int i = 0; i < idList.size(); i++) {
				cfZone = idList.get(i);
				// The match is by the zone's name, while the later PUT addresses the zone by its
				// id.
				if (cfZone.getName().equals(identityZone)) {
					id = cfZone.getId();
					cfZone.getConfig().getLinks().getLogout().setRedirectUrl(logoutUrl);
					break;
				}
			}

			if (id != null) {
				params.put("id", id);
				HttpEntity<org.cloudfoundry.identity.uaa.zone.IdentityZone> postEntityData = new HttpEntity<org.cloudfoundry.identity.uaa.zone.IdentityZone>(
						cfZone, headers);

				ResponseEntity<org.cloudfoundry.identity.uaa.zone.IdentityZone> result2 = this.getResource().exchange(
						baseUrl + "/identity-zones/{id}", HttpMethod.PUT, postEntityData,
						org.cloudfoundry.identity.uaa.zone.IdentityZone.class, params);

				if (result2.getStatusCode().is2xxSuccessful()) {
					return;
				} else {
					raiseRestClientException(baseUrl + "/identity-providers", result2);
				}
			}
		} finally {
			if (clientUpdated) {
				checkClientOrDeleteAuthority(scope);
			}
		}
	}

	/* Subscription specific stuff */

	public List<JsonTenant> getTenants() throws UnsupportedEncodingException, RestClientException, MalformedURLException, XSUAARestException {
		// Each tenant and subscription call builds a new XSUAARestClient around the current
		// template and base URL, and none of them checks authorities first.
		XSUAARestClient<JsonTenant, JsonTenant> tenantHelper = new XSUAARestClient<JsonTenant, JsonTenant>(JsonTenant[].class,
				getResource(),
				baseUrl);
		return tenantHelper.getList("/sap/rest/authorization/tenants");
	}

	/**
	 * POSTs the tenant to the tenants collection with an empty params map.
	 */
	public void createTenant(JsonTenant tenant) throws XSUAARestException, UnsupportedEncodingException {
		XSUAARestClient<JsonTenant, JsonTenant> tenantHelper = new XSUAARestClient<JsonTenant, JsonTenant>(JsonTenant[].class,
				getResource(),
				baseUrl);
		Map<String, String> params = new HashMap<String, String>();
		tenantHelper.postEntity(JsonTenant.class, tenant, "/sap/rest/authorization/tenants", params);
	}

	/**
	 * PUTs the tenant under the given id and returns what the helper returns.
	 */
	public JsonTenant updateTenant(String id, JsonTenant tenant) throws XSUAARestException {
		XSUAARestClient<JsonTenant, JsonTenant> tenantHelper = new XSUAARestClient<JsonTenant, JsonTenant>(JsonTenant[].class,
				getResource(), baseUrl);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		return tenantHelper.putEntity(JsonTenant.class, tenant, "/sap/rest/authorization/tenants/{id}", params);
	}

	/**
	 * Reads one tenant by id through the helper.
	 */
	public JsonTenant getTenant(String id) throws XSUAARestException, RestClientException, UnsupportedEncodingException,
			MalformedURLException {
		XSUAARestClient<JsonTenant, JsonTenant> tenantHelper = new XSUAARestClient<JsonTenant, JsonTenant>(JsonTenant[].class,
				getResource(), baseUrl);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		return tenantHelper.getEntity(JsonTenant.class, "/sap/rest/authorization/tenants/{id}", params);
	}

	/**
	 * Deletes the tenant with the given id through the helper.
	 */
	public void deleteTenant(String id) throws XSUAARestException, UnsupportedEncodingException {
		XSUAARestClient<JsonTenant, JsonTenant> tenantHelper = new XSUAARestClient<JsonTenant, JsonTenant>(JsonTenant[].class,
				getResource(), baseUrl);
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		tenantHelper.deleteEntity(JsonTenant.class, "/sap/rest/authorization/tenants/{id}", params);
	}

	/**
	 * Lists the subscriptions of one app, with the app id filling {appId}.
	 */
	public List<JsonSubscription> getSubscriptions(String appId) throws UnsupportedEncodingException, RestClientException,
			MalformedURLException, XSUAARestException {
		XSUAARestClient<JsonSubscription, JsonSubscription> subscriptionHelper = new XSUAARestClient<JsonSubscription, JsonSubscription>(
				JsonSubscription[].class, getResource(), baseUrl);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appId", appId);
		return subscriptionHelper.getList("/sap/rest/authorization/apps/{appId}/subscriptions", params);
	}

	/**
	 * Lists the subscriptions of one tenant, with the tenant id filling {tenantId}.
	 */
	public List<JsonSubscription> getSubscriptionsByTenant(String tenantId) throws UnsupportedEncodingException, RestClientException,
			MalformedURLException, XSUAARestException {
		XSUAARestClient<JsonSubscription, JsonSubscription> subscriptionHelper = new XSUAARestClient<JsonSubscription, JsonSubscription>(
				JsonSubscription[].class, getResource(), baseUrl);
		Map<String, String> params = new HashMap<String, String>();
		params.put("tenantId", tenantId);
		return subscriptionHelper.getList("/sap/rest/authorization/tenants/{tenantId}/subscriptions", params);
	}

	/**
	 * Unsubscribes all tenants from an app.
	 */
	public void unsubscribeAll(String appId) throws UnsupportedEncodingException, RestClientException, MalformedURLException,
			XSUAARestException {
		// Fetches the list once and deletes each subscription by its own id and app id. An
		// exception stops the loop, leaving the remaining subscriptions in place.
		for (JsonSubscription subscription : getSubscriptions(appId)) {
			unsubscribe(subscription.getId(), subscription.getAppId());
		}
	}

	/**
	 * Builds the subscription from the given id, SaaS tenant id and app id, and POSTs it under
	 * that app.
	 */
	public JsonSubscription subscribe(String id, String saasTenantId, String appId) throws XSUAARestException,
			UnsupportedEncodingException {
		XSUAARestClient<JsonSubscription, JsonSubscription> subscriptionHelper = new XSUAARestClient<JsonSubscription, JsonSubscription>(
				JsonSubscription[].class, getResource(), baseUrl);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appId", appId);
		JsonSubscription subscription = new JsonSubscription();
		subscription.setAppId(appId);
		subscription.setTenantId(saasTenantId);
		subscription.setId(id);
		return subscriptionHelper.postEntity(JsonSubscription.class, subscription, "/sap/rest/authorization/apps/{appId}/subscriptions",
				params);
	}

	/**
	 * Deletes one subscription, addressed by app id and subscription id.
	 */
	public void unsubscribe(String id, String appId) throws XSUAARestException, UnsupportedEncodingException {
		XSUAARestClient<JsonSubscription, JsonSubscription> subscriptionHelper = new XSUAARestClient<JsonSubscription, JsonSubscription>(
				JsonSubscription[].class, getResource(), baseUrl);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appId", appId);
		params.put("subscriptionId", id);
		subscriptionHelper.deleteEntity(JsonSubscription.class, "/sap/rest/authorization/apps/{appId}/subscriptions/{subscriptionId}",
				params);
	}
}
