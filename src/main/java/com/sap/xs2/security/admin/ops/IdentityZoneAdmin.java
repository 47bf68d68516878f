/*
 * Command-line tool with two modes. With "x509" as the first argument it builds a self-signed
 * X.509 certificate from a PKCS#1 RSA private key file and never contacts a server; the key goes
 * through readFile, parseKey, createJwtCertificate and getPEMData. Otherwise the first three
 * arguments are a server base URL, a client id and a secret, and the fourth names one
 * administrative operation. That operation runs through IdentityZoneFacade against identity zones,
 * OAuth clients, SAML identity providers, tenants or subscriptions. Missing arguments print usage
 * via printHelp, whose return value becomes the exit status.
 */
package com.sap.xs2.security.admin.ops;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.xs2.security.admin.IdentityProvider;
import com.sap.xs2.security.admin.IdentityProviderDefinition;
import com.sap.xs2.security.admin.IdentityZone;
import com.sap.xs2.security.admin.IdentityZoneFacade;
import com.sap.xs2.security.admin.JsonSubscription;
import com.sap.xs2.security.admin.JsonTenant;
import com.sap.xs2.security.admin.JsonUtils;
import com.sap.xs2.security.admin.XSUAARestException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.ConfigurationException;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.xml.sax.SAXException;

/**
 * Only static members and no fields, so nothing carries over between runs or operations.
 */
public class IdentityZoneAdmin {	
	/**
	 * Operations include display and create zone. 
	 * @param args
	 * <operation> <parameters>
	 */
	public static void main(String[] args) throws RestClientException, CertificateException, MetadataProviderException, SAXException, IOException, ParserConfigurationException, ConfigurationException, XSUAARestException {		
		// With no arguments at all the usage text is printed and the process exits with status 10,
		// the value printHelp returns.
		if(args.length < 1){
			System.exit(printHelp());
			return;
		}	
		// X.509
		if("x509".equals(args[0])) {
			// A missing -key flag makes getCommandParam return null, which readFile passes through
			// as null, so an absent flag and an empty file both end in the usage exit below.
			String keyFile = readFile(getCommandParam(args, "-key"));
			if(keyFile == null || keyFile.length() == 0) {
				System.exit(printHelp());
				return;
			}
			// Any failure from parsing the key to writing the file is printed to stderr and the
			// method returns normally, so this mode never exits with a non-zero status on error.
			try {
				String dName = getCommandParam(args, "-dn");
				if(dName == null) {
					dName = "OU=JWT,CN=XSUAA";
				}
				// parseKey accepts only a PEM block of type "RSA PRIVATE KEY"; other PEM types
				// raise IllegalArgumentException, which the catch below prints.
				KeyPair jwtKeyPair = parseKey(keyFile);
				String certFile = createJwtCertificate(dName, jwtKeyPair);
				String outFile = getCommandParam(args, "-out");
				if(outFile == null) {
					System.out.println(certFile);
				} else {
					// CREATE with TRUNCATE_EXISTING overwrites an existing file instead of
					// appending; the PEM text is plain ASCII, so the default charset of getBytes
					// does not change it.
					Files.write(Paths.get(outFile), certFile.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
				}
			} catch (Exception e) {
				System.err.println(e);
			}
			return;
		}
		// Server operations need at least base URL, client id, secret and operation name; extra
		// parameters are read by position from index 4.
		if(args.length < 4){
			System.exit(printHelp());
			return;
		}			
		String baseUrl = args[0];
		String clientId = args[1];
		String clientSecret = args[2];
		String option = args[3];		
		// The OpenSAML library configuration is initialized once here, before any facade call that
		// may handle SAML metadata.
		DefaultBootstrap.bootstrap();		
		
		IdentityZoneFacade facade = new IdentityZoneFacade(baseUrl, clientId, clientSecret);
		
		// The operation names are tested with independent if statements, not else-if; since each
		// test is an exact string match, one run executes at most one branch, and an unknown name
		// does nothing.
		if("display".equals(option)){
			printZoneInfo(facade);
		} 
		
		// Without a zone id (five or fewer... i.e. fewer than five arguments) zone.create silently
		// does nothing; the optional sixth argument is a base URL to which "/saml2/metadata" is
		// appended.
		if("zone.create".equals(option) && args.length > 4){
			String zoneId = args[4];
			byte[] metadata = null;
			if(args.length > 5){
				String metadataurl = args[5];
				InputStream is = null;
				try{
					is = new URL(metadataurl + "/saml2/metadata").openConnection().getInputStream();
					// The whole metadata response is read into memory before the stream is closed
					// in the finally block, even if reading fails.
					metadata = IOUtils.toByteArray(is);
					System.out.println("Resolved metadata from " + metadataurl + "/saml2/metadata");
				} finally {
					if(is != null) {
						is.close();
					}
				}
			}
			if(zoneId == null ){
				System.out.println("parameters incomplete");
				return;
			}
			// A null metadata array still creates the zone if absent, but leaves its identity
			// providers unchanged.
			addZoneAndMetadata(facade,zoneId,metadata);
		} 
		// Needs both zone id and password; with only a zone id this branch is skipped without a
		// message. The client id is fixed to "tenantadmin".
		if("tenantadmin.create".equals(option) && args.length > 5){
			String zoneId = args[4];
			String clientsecret = args[5];			
			String clientid = "tenantadmin";
			if(zoneId == null  || clientid == null || clientsecret == null){
				System.out.println("parameters incomplete");
				return;
			}
			// The facade result is printed as JSON with a fresh Jackson ObjectMapper, so the
			// output shows whatever fields BaseClientDetails exposes.
			BaseClientDetails newTenantAdmin = facade.createTenantAdminClient(zoneId, clientid, clientsecret);
			System.out.println(new ObjectMapper().writeValueAsString(newTenantAdmin));

		}
		if("tenantadmin.update".equals(option)){
			String zoneId = args.length > 4 ? args[4] : null;
			String clientid = "tenantadmin";
			if(zoneId == null  || clientid == null  ){
				System.out.println("parameters incomplete");
				return;
			}
			// Update takes no secret, only the zone and the fixed client id.
			BaseClientDetails newTenantAdmin = facade.updateTenantAdminClient(zoneId, clientid);
			System.out.println(new ObjectMapper().writeValueAsString(newTenantAdmin));
		}
		if("tenantadmin.delete".equals(option)){
			String zoneId = args.length > 4 ? args[4] : null;
			String clientid = "tenantadmin";
			if(zoneId == null  || clientid == null  ){
				System.out.println("parameters incomplete");
				return;
			}
			// A missing zone id argument is reported by the null check above rather than by an
			// index error.
			BaseClientDetails deletedTenantAdmin = facade.deleteTenantAdminClient(zoneId, clientid);
			System.out.println(new ObjectMapper().writeValueAsString(deletedTenantAdmin));
		}		
		
		// Same flow as tenantadmin.create but with the fixed client id "saptenantadmin" and the
		// facade's separate create method.
		if("saptenantadmin.create".equals(option) && args.length > 5){
			String zoneId = args[4];
			String clientsecret = args[5];			
			String clientid = "saptenantadmin";
			if(zoneId == null  || clientid == null || clientsecret == null){
				System.out.println("parameters incomplete");
				return;
			}
			BaseClientDetails newTenantAdmin = facade.createSAPTenantAdminClient(zoneId, clientid, clientsecret);
			System.out.println(new ObjectMapper().writeValueAsString(newTenantAdmin));

		}
		if("saptenantadmin.update".equals(option)){
			String zoneId = args.length > 4 ? args[4] : null;
			String clientid = "saptenantadmin";
			if(zoneId == null  || clientid == null  ){
				System.out.println("parameters incomplete");
				return;
			}
			BaseClientDetails newTenantAdmin = facade.updateSAPTenantAdminClient(zoneId, clientid);
			System.out.println(new ObjectMapper().writeValueAsString(newTenantAdmin));
		}
		if("saptenantadmin.delete".equals(option)){
			String zoneId = args.length > 4 ? args[4] : null;
			String clientid = "saptenantadmin";
			if(zoneId == null  || clientid == null  ){
				System.out.println("parameters incomplete");
				return;
			}
			// Deletion uses the same facade method as tenantadmin.delete; only the client id
			// passed differs.
			BaseClientDetails deletedTenantAdmin = facade.deleteTenantAdminClient(zoneId, clientid);
			System.out.println(new ObjectMapper().writeValueAsString(deletedTenantAdmin));
		}	
		
		// Arguments are zone id, IdP entity id, SAML attribute and an optional role collection
		// name; index checks let shorter argument lists reach the null test instead of failing.
		if("role.add".equals(option)){
			String zoneId = args.length > 4 ? args[4]: null;
			String entityId = args.length > 5 ? args[5] : null;			
			String samlAttribute = args.length > 6 ? args[6] : null;
			String roleCollection = args.length > 7 ? args[7] : null;
			// The default collection is chosen before the completeness check, so the default
			// message can print even when the call is then refused as incomplete.
			if(roleCollection == null) {
				roleCollection = "XS_MONITOR_DISPLAY";	
				System.out.println("No collection passed, use default " + roleCollection);
			}
			if(zoneId == null  || entityId == null  || samlAttribute == null ){
				System.out.println("parameters incomplete");
				return;
			}
			// Maps the given SAML attribute of the IdP identified by entity id to the role
			// collection inside the zone.
			facade.mapIdpAttribute2RoleCollection(zoneId,entityId,samlAttribute, roleCollection);
		}	
		
		if("role.delete".equals(option)){
			String zoneId = args.length > 4 ? args[4]: null;
			String entityId = args.length > 5 ? args[5] : null;			
			String samlAttribute = args.length > 6 ? args[6] : null;
			String roleCollection = args.length > 7 ? args[7] : null;
			if(roleCollection == null) {
				roleCollection = "XS_MONITOR_DISPLAY";	
				System.out.println("No collection passed, use default " + roleCollection);
			}
			if(zoneId == null  || entityId == null  || samlAttribute == null ){
				System.out.println("parameters incomplete");
				return;
			}
			// Same arguments and defaults as role.add, removing the mapping instead.
			facade.deleteIdpAttributeRoleCollection(zoneId,entityId,samlAttribute, roleCollection);
		}			
		
		// Both arguments are optional: zone defaults to "uaa" and origin key to "useridp", so a
		// bare "sci.map" targets that provider in that zone.
		if("sci.map".equals(option)){
			String zoneId = args.length > 4 ? args[4]: null;
			String originKey = args.length > 5 ? args[5] : null;			
			if(originKey == null) {
				originKey = "useridp";				
			}
			if(zoneId == null) {
				zoneId = "uaa";				
			}
			mapSAPCloudIdentityAttributes(facade,zoneId,originKey);
		} 
		
		// args[4] is the zone id and args[5] the IdP entity id; with zone "z1" the role collection
		// is mapped to the SAML group "z1-useradmin".
		if("bootstrap.roleadmin".equals(option)){
			if(args.length < 6){
				System.err.println("Missing parameters");
				return;
			}
			// Uses the fixed application "xs_authorization", role template
			// "XS_AUTHORIZATION_ADMIN", role "AUTHORIZATION_ADMIN" and role collection
			// "AUTHORIZATION_ADMIN_RC".
			facade.createAndMapRoleCollection(args[4], 
					"xs_authorization", 
					"XS_AUTHORIZATION_ADMIN", 
					"AUTHORIZATION_ADMIN", 
					args[5],
					args[4] + "-useradmin",
					"AUTHORIZATION_ADMIN_RC");	
			System.out.println("Mapped role admin to group " + args[4] + "-useradmin of entityId " + args[5]);
		}	
	
		if("tenants.list".equals(option)) {
			System.out.println("Tenants:");
			List<JsonTenant> tenantsList = facade.getTenants();
			for(JsonTenant tenant : tenantsList) {
				System.out.println(String.format("\t%s:", tenant.getId()));
				System.out.println(String.format("\t\tType: %s", tenant.getType()));
				System.out.println(String.format("\t\tLicense Type: %s", tenant.getLicenseType()));
				System.out.println(String.format("\t\tSAML2 Admin Group (might be outdated): %s", tenant.getSaml2TenantadminGroup()));
				// The CF org line is printed only for tenants whose type is exactly "PAAS".
				if("PAAS".equals(tenant.getType())) {
					System.out.println(String.format("\t\tCF Org Guid: %s", tenant.getCfOrg()));
				}
			}
		}
		
		if("tenant.create".equals(option) || "tenant.createifmissing".equals(option)) {
			// Both names only print a message to stderr; no request is sent.
			System.err.println("Unsupported operation! Please see https://docs.example/groups/tenant-operations/overview_page for further steps.");
		}
		// args[4] is the tenant id; the meaning of args[5] depends on the stored tenant, as the
		// branch below shows.
		if("tenant.update".equals(option)) {
			if(args.length < 6) {
				System.err.println("Missing parameters");
				return;
			}
			
			String response = "";
			
			// A new tenant object is sent rather than the fetched one; only id, type, license type
			// and, for "PAAS", CF org are copied from the stored tenant.
			JsonTenant tenant = new JsonTenant();
			JsonTenant oldTenant = facade.getTenant(args[4]);
			tenant.setId(args[4]);
			tenant.setType(oldTenant.getType());
			tenant.setLicenseType(oldTenant.getLicenseType());
			// A tenant without a SAML admin group is treated as using a user id, so args[5]
			// becomes that user id and no URL is fetched.
			if(oldTenant.getSaml2TenantadminGroup() == null) {
				tenant.setSapIdServiceTenantAdminUserId(args[5]);
				response = String.format("Tenant %s updated. Useradmin set to %s", tenant.getId(), tenant.getSapIdServiceTenantAdminUserId());
			} else {
				// Otherwise args[5] is an IdP base URL: the admin group becomes "<tenant
				// id>-useradmin", and the metadata text at "<url>/saml2/metadata" is stored on the
				// tenant.
				tenant.setSaml2TenantadminGroup(tenant.getId() + "-useradmin");
				String metadataurl = args[5];
				InputStream is = null;
				try {
					System.out.println("Resolving metadata from " + metadataurl + "/saml2/metadata");
					is = new URL(metadataurl + "/saml2/metadata").openConnection().getInputStream();
					tenant.setSaml2Metadata(IOUtils.toString(is));
				} finally {
					if(is != null) {
						is.close();
					}
				}
				response = String.format("Tenant %s updated. Useradmin permissions mapped to %s of IdP %s", tenant.getId(), tenant.getSaml2TenantadminGroup(), metadataurl);
			}
			if("PAAS".equals(tenant.getType())) {
				tenant.setCfOrg(oldTenant.getCfOrg());
			}
			// The message built above is printed only after the update call returns; an exception
			// from the facade ends main without printing it.
			facade.updateTenant(tenant.getId(), tenant);
			System.out.println(response);
		}

		if("tenant.delete".equals(option)) {
			if(args.length < 5) {
				System.err.println("Missing parameters");
				return;
			}
			facade.deleteTenant(args[4]);
			System.out.println(String.format("Tenant %s deleted", args[4]));
		}
		
		if("tenant.list.subscriptions".equals(option)) {
			if(args.length < 5) {
				System.err.println("Missing parameters");
				return;
			}
			
			String tenantId = args[4];
			System.out.println(String.format("Listing subscriptions for %s", args[4]));
			
			// Lists subscriptions filtered by tenant id, whereas subscriptions.list below filters
			// by application id.
			List<JsonSubscription> subscriptionList = facade.getSubscriptionsByTenant(tenantId);
			for(JsonSubscription subscription : subscriptionList) {
				System.out.println(String.format("App id: %s  Tenant id: %s Subscription id: %s", subscription.getAppId(), subscription.getTenantId(), subscription.getId()));
			}
		}
		
		if("subscriptions.list".equals(option)) {
			if(args.length < 5) {
				System.err.println("Missing parameters");
				return;
			}
			String appId = args[4];
			List<JsonSubscription> subscriptionList = facade.getSubscriptions(appId);
			for(JsonSubscription subscription : subscriptionList) {
				System.out.println(String.format("App id: %s  Tenant id: %s Subscription id: %s", subscription.getAppId(), subscription.getTenantId(), subscription.getId()));
			}
		}		

		if("subscription.create".equals(option)) {
			if(args.length < 7) {
				System.err.println("Missing parameters.");
				return;
			}
			// Command-line order is app id, SaaS tenant id, subscription id; the facade call takes
			// them in reverse order, so positions here and in subscribe must stay matched.
			String appId = args[4];
			String saasTenantId = args[5];
			String id = args[6];
			JsonSubscription result = facade.subscribe(id, saasTenantId, appId);
			System.out.println("Created subscription.");
			// The result's information map is optional; each key and value is printed on its own
			// line when present and non-empty.
			if(result.getInformation() != null && result.getInformation().size() > 0) {
				Iterator<String> keyIterator = result.getInformation().keySet().iterator();
				while(keyIterator.hasNext()) {
					String key = keyIterator.next();
					System.out.println(String.format("%s: %s", key, result.getInformation().get(key)));
				}
			}
		}
		
		if("subscription.delete".equals(option)) {
			if(args.length < 6) {
				System.err.println("Missing parameters");
				return;
			}
			String appId = args[4];
			String id = args[5];
			// Takes subscription id first and app id second, the reverse of the command-line
			// order.
			facade.unsubscribe(id, appId);
			System.out.println("Deleted subscription.");
		}
	}

	/**
	 * For each zone, prints its SAML providers and whether the two fixed admin clients exist, one
	 * facade call per provider lookup and per client.
	 */
	private static void printZoneInfo(IdentityZoneFacade facade)
			throws RestClientException, CertificateException, MetadataProviderException, SAXException, IOException,
			ParserConfigurationException, ConfigurationException {
		List<IdentityZone> identityZones = facade.getIdentityZones();		
		for(IdentityZone iz : identityZones){
			System.out.println(String.format("Zone id '%s'", iz.getId()));
			System.out.println("\tIdentity Providers:");
			// Providers that are not of type "saml" are skipped by the check below, so they are
			// never printed.
			List<IdentityProvider> identityProviderList = facade.getSAMLIdentityProviders(iz.getId(), true);			
			for(IdentityProvider idp : identityProviderList) {
				if("saml".equals(idp.getType())) {
					IdentityProviderDefinition idpConfig = idp.getConfigValue(IdentityProviderDefinition.class);
					// The provider's metadata location value is passed as UTF-8 bytes to the
					// facade to extract the entity id.
					String entityId = facade.getEntityIdFromMetaData(idpConfig.getMetaDataLocation().getBytes("utf-8"));
					System.out.println(String.format("\t\t origin key %s, alias %s, entity id %s, type %s", 
							idp.getOriginKey(),
							idpConfig.getIdpEntityAlias(),
							entityId,
							idp.getType()));
				}				
			}
			
			// Any exception from the client lookup, not only a missing client, is reported as
			// "none defined", so network or permission errors look the same here.
			try {
				BaseClientDetails tenantadmin = facade.getOAuthClientInfo(iz.getId(), "tenantadmin");
				System.out.println("\ttenantadmin Client:");
				System.out.println(String.format("\t\tid %s, scopes %s, authorities %s", tenantadmin.getClientId(), 
						tenantadmin.getScope(), 
						tenantadmin.getAuthorities()));
			} catch (Exception ex) {
				System.out.println("\ttenantadmin Client: none defined");
			}
			
			try {
				BaseClientDetails saptenantadmin = facade.getOAuthClientInfo(iz.getId(), "saptenantadmin");
				System.out.println("\tsaptenantadmin Client:");
				System.out.println(String.format("\t\tid %s, scopes %s, authorities %s", saptenantadmin.getClientId(), 
						saptenantadmin.getScope(), 
						saptenantadmin.getAuthorities()));
			} catch (Exception ex) {
				System.out.println("\tsaptenantadmin Client: none defined");
			}
		}
	}

	/**
	 * Creates the zone if it cannot be read, then creates or updates its SAML provider with origin
	 * key "useridp" when metadata is given.
	 */
	private static void addZoneAndMetadata(IdentityZoneFacade zfacade, String zoneId, byte[] metadata) throws IOException,
			ConfigurationException, RestClientException, UnsupportedEncodingException, CertificateException,
			MetadataProviderException, SAXException, ParserConfigurationException {
		try {
			zfacade.getIdentityZone(zoneId);
		} catch (HttpClientErrorException ex) {
			IdentityZone newZone = new IdentityZone();
			newZone.setDescription("Identity Zone " + zoneId);
			newZone.setId(zoneId);
			newZone.setName(newZone.getId());
			newZone.setSubdomain(newZone.getName());
			zfacade.createIdentityZone(newZone);
		}
		
		List<IdentityProvider> identityProviders = zfacade.getSAMLIdentityProviders(zoneId, true);
		
		IdentityProvider samlIdp = null;
		// If several providers match, the last one wins. Setting it active changes only the local
		// object, and the change is sent only through the update call below.
		for(IdentityProvider idp : identityProviders) {
			if("saml".equals(idp.getType()) && "useridp".equals(idp.getOriginKey())){
				samlIdp = idp; 
				if(!idp.isActive()) {
					idp.setActive(true);
				}
			}				
		}
		// With null metadata no provider request is made, so an inactive "useridp" provider stays
		// inactive on the server.
		if(metadata != null) {		
			if(samlIdp == null) {
				// With no existing provider, one is created with origin key "useridp", the label
				// "login" and the flag true.
				zfacade.addSAMLIdentityProvider(zoneId, "useridp", metadata, "login", true);
			} else {
				zfacade.updateSAMLIdentityProvider(zoneId, samlIdp, metadata);
			}			
		}
	}		

	/**
	 * Replaces the attribute mappings of the SAML provider with the given origin key and writes it
	 * back to the zone.
	 */
	private static void mapSAPCloudIdentityAttributes(IdentityZoneFacade zfacade, String zoneId, String originKey) throws IOException,
			ConfigurationException, RestClientException, UnsupportedEncodingException, CertificateException,
			MetadataProviderException, SAXException, ParserConfigurationException {
		List<IdentityProvider> identityProviders = zfacade.getSAMLIdentityProviders(zoneId, true);
		
		IdentityProvider samlIdp = null;
		for(IdentityProvider idp : identityProviders) {
			if("saml".equals(idp.getType()) && originKey.equals(idp.getOriginKey())){
				samlIdp = idp; 
				if(!idp.isActive()) {
					idp.setActive(true);					
				}
			}				
		}
		// Unlike addZoneAndMetadata, a missing provider is an error here, reported as a
		// ConfigurationException naming the origin key.
		if(samlIdp == null) {
			throw new ConfigurationException("IDP with originKey: " + originKey + " not found");
		}
		IdentityProviderDefinition definition = samlIdp.getConfigValue(IdentityProviderDefinition.class);
		// The new map replaces all existing mappings; any mapping besides email, given_name and
		// family_name is removed.
		Map<String, Object> attributes = new HashMap<>();
    	attributes.put("email", "mail");
		attributes.put("given_name", "first_name");
		attributes.put("family_name", "last_name");
		definition.setAttributeMappings(attributes );
		
		// The edited definition is serialized back into the provider's config string, since the
		// update sends the provider object, not the definition.
		samlIdp.setConfig(JsonUtils.writeValueAsString(definition));
		zfacade.updateSAMLIdentityProvider(zoneId, samlIdp);
	}		
		
	/**
	 * Builds a self-signed certificate: issuer and subject are the same DN, the key pair's public
	 * key is certified, and its private key signs.
	 */
	private static String createJwtCertificate(String subjectDN, KeyPair jwtKeyPair) throws ParseException, CertificateException, NoSuchProviderException, OperatorCreationException, IOException {
		// Registers the provider so the "BC" lookup for the CertificateFactory below can succeed;
		// the signing itself uses the lightweight API and does not need it.
		Security.addProvider(new BouncyCastleProvider());
		// The validity window is a fixed pair of timestamps parsed in the JVM default time zone,
		// not derived from the current time.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss") ;
		Date notBefore = sdf.parse("01-01-2016 00:00:00");
		Date notOnOrAfter = sdf.parse("01-01-2050 00:00:00");
		
		String format = "yyyyMMddHHmmss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
		// The serial is notBefore written in UTC as 14 digits in yyyyMMddHHmmss form; such a
		// number fits in a long, so every certificate made by this code gets the same serial
		// unless the default zone differs.
		BigInteger serial = BigInteger.valueOf(Long.parseLong(simpleDateFormat.format(notBefore)));
		X500Name issuer = new X500Name(subjectDN);
		X500Name subject = new X500Name(subjectDN);		
		
		X509v3CertificateBuilder certGen = new X509v3CertificateBuilder(
				issuer,
				serial,
				notBefore, 
				notOnOrAfter,
				subject,
				new SubjectPublicKeyInfo(ASN1Sequence.getInstance(jwtKeyPair.getPublic().getEncoded()))
		);
		// Basic constraints marked critical with CA false, so the certificate cannot act as an
		// issuer for other certificates.
		certGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
		AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);				
		// The private key is converted from its encoded form into a lightweight RSA key parameter
		// for the signer.
		ContentSigner signer = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(PrivateKeyFactory.createKey(jwtKeyPair.getPrivate().getEncoded()));
		X509CertificateHolder certificateHolder = certGen.build(signer);  
		    
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BC");      
		// The signed holder is re-parsed into a standard Certificate so that PEMWriter emits it as
		// a CERTIFICATE block.
		Certificate cert = certificateFactory.generateCertificate(new ByteArrayInputStream(certificateHolder.getEncoded()));
		return getPEMData(cert);
	}
	
	/**
	 * Returns the PEM text of any object PEMWriter can encode, decoded as UTF-8.
	 */
	private static String getPEMData(Object o) throws IOException {
		try(final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
			final PEMWriter pemWriter = new PEMWriter(new OutputStreamWriter(byteArrayOutputStream, "utf-8"));
			pemWriter.writeObject(o);
			// Closing the PEM writer flushes its buffered text into the byte stream; reading the
			// stream before this could return an incomplete result.
			pemWriter.close();
			return byteArrayOutputStream.toString("utf-8");
		}
	}
	
	
	/**
	 * Accepts only a PEM "RSA PRIVATE KEY" (PKCS#1) and rebuilds both halves of the key pair from
	 * it.
	 */
	private static KeyPair parseKey(String pemData) {
		// tolerate additional whitespace
		final Pattern PEM_DATA = Pattern.compile("-----BEGIN (.*)-----(.*)-----END (.*)-----", Pattern.DOTALL);
	    // With DOTALL the middle group spans line breaks; the BEGIN and END labels are captured
	    // separately and only the BEGIN label is checked.
	    Matcher m = PEM_DATA.matcher(pemData.trim());
	    if (!m.matches()) {
	        throw new IllegalArgumentException("String is not PEM encoded data");
	    }
	    String type = m.group(1);
	    // Commons Codec skips characters outside the Base64 alphabet, so the line breaks inside
	    // the PEM body do not need stripping first.
	    final byte[] content = Base64.decodeBase64(m.group(2));

	    try {
	        KeyFactory fact = KeyFactory.getInstance("RSA");
	        if (!type.equals("RSA PRIVATE KEY")) {
	            throw new IllegalArgumentException(type + " is not a supported format");
	        }

	        ASN1Sequence seq = ASN1Sequence.getInstance(content);
	        // A PKCS#1 RSA private key has exactly nine fields: version, modulus, public and
	        // private exponents, both primes, both prime exponents and the coefficient; any other
	        // count is rejected.
	        if (seq.size() != 9) {
	            throw new IllegalArgumentException("Invalid RSA Private Key ASN1 sequence.");
	        }

	        RSAPrivateKey key = RSAPrivateKey.getInstance(seq);

	        // The public key needs only modulus and public exponent, both stored in the private
	        // key structure, so no separate public key file is required.
	        RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent());
	        RSAPrivateCrtKeySpec privSpec = new RSAPrivateCrtKeySpec(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(), key.getPrime1(), key.getPrime2(), key.getExponent1(), key.getExponent2(), key.getCoefficient());

	        PublicKey publicKey = fact.generatePublic(pubSpec);
	        PrivateKey privateKey = fact.generatePrivate(privSpec);

	        return new KeyPair(publicKey, privateKey);
	    } catch (InvalidKeySpecException e) {
	        throw new IllegalStateException(e);
	    } catch (NoSuchAlgorithmException e) {
	        throw new IllegalStateException(e);
	    }
	}		
	
	/**
	 * Returns the whole file as UTF-8 text, or null for a null path so an absent flag passes
	 * through unchanged.
	 */
	static String readFile(String path) throws IOException {
		if(path == null) {
			return null;
		}
	    byte[] encoded = Files.readAllBytes(Paths.get(path));
	    return new String(encoded, StandardCharsets.UTF_8);
	}
	
	/**
	 * Returns the argument following the first occurrence of the flag; a flag in last position is
	 * skipped. For ["x509", "-key", "k.pem", "-out"], "-key" yields "k.pem" and "-out" yields
	 * null.
	 */
	static String getCommandParam(String[] args, String option) {
		for(int i = 0; i < args.length; i ++) {
			if(args[i].equals(option) && args.length > i + 1) {
				return args[i + 1];
			}
		}
		return null;
	}
	
	/**
	 * Prints one usage line per command and returns 10, which main passes to System.exit.
	 */
	public static int printHelp(){
		System.out.println("Usage:  <UAA url> <clientid> <secret> display");
		System.out.println("Usage:  <UAA url> <clientid> <secret> zone.create <zone id> <sci url>");
		System.out.println("Usage:  <UAA url> <clientid> <secret> tenantadmin.create <zone id> <tenantadmin password>");
		System.out.println("Usage:  <UAA url> <clientid> <secret> tenantadmin.update <zone id>");
		System.out.println("Usage:  <UAA url> <clientid> <secret> tenantadmin.delete <zone id>");
		System.out.println("Usage:  <UAA url> <clientid> <secret> saptenantadmin.create <zone id> <tenantadmin password>");
		System.out.println("Usage:  <UAA url> <clientid> <secret> saptenantadmin.update <zone id>");
		System.out.println("Usage:  <UAA url> <clientid> <secret> saptenantadmin.delete <zone id>");
		System.out.println("Usage:  <UAA url> <clientid> <secret> role.add <zone id> <entityId> <saml-attribute> <rolecollection-name>");
		System.out.println("Usage:  <UAA url> <clientid> <secret> role.delete <zone id> <entityId> <saml-attribute> <rolecollection-name>");
		System.out.println("Usage:  <UAA url> <clientid> <secret> sci.map <zone id> <sci url>");
		System.out.println("Usage:  <UAA url> <clientid> <secret> bootstrap.roleadmin zone id> <entityid>"); 
		System.out.println("Usage:  <UAA url> <clientid> <secret> tenants.list"); 
		System.out.println("Usage:  <UAA url> <clientid> <secret> tenant.update <tenant id> <sap id admin user / sci url>"); 
		System.out.println("Usage:  <UAA url> <clientid> <secret> tenant.list.subscriptions <tenant id>"); 
		System.out.println("Usage:  <UAA url> <clientid> <secret> tenant.delete <tenant id> "); 
		System.out.println("Usage:  <UAA url> <clientid> <secret> subscriptions.list <appid>"); 
		System.out.println("Usage:  <UAA url> <clientid> <secret> subscription.create <appid> <saas tenant> <subscription id>"); 
		System.out.println("Usage:  <UAA url> <clientid> <secret> subscription.delete <appid> <subscription id>");
		System.out.println("Usage:  x509 -key <keyfile> [-out <certfile>] [-dn <subject for the x509 cert>]");
		return 10;
	}
}
