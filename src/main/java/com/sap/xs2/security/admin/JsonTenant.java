/*
 * Data holder for a tenant record mapped by Jackson: identifiers, type and license type,
 * subdomain, SAML2 settings, org, description and two URLs. Each field carries its JSON name in
 * @JsonProperty and @JsonInclude(NON_NULL), so on serialization any field left null is dropped
 * from the output instead of being written as null. Jackson creates instances with the no-argument
 * constructor and fills them through the setters.
 */
package com.sap.xs2.security.admin;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

public class JsonTenant {

	private static final long serialVersionUID = 1L;

	/**
	 * Candidate values for the type field; this class never reads them, so nothing here forces
	 * type to be one of them.
	 */
	public static String PAAS_TENANT = "PAAS";
	public static String SAAS_TENANT = "SAAS";
	
	public JsonTenant() {
		
	}

	@JsonInclude(Include.NON_NULL)
	@JsonProperty("sapIdServiceTenantAdminUserId")
	private String sapIdServiceTenantAdminUserId;


	public String getSapIdServiceTenantAdminUserId() {
		return sapIdServiceTenantAdminUserId;
	}

	public void setSapIdServiceTenantAdminUserId(String sapIdServiceTenantAdminUserId) {
		this.sapIdServiceTenantAdminUserId = sapIdServiceTenantAdminUserId;
	}

	/**
	 * Fields stay null until a setter or JSON input supplies them, and with NON_NULL a fresh
	 * instance serializes only what was set: setting just id and subdomain yields a JSON object
	 * with those two keys.
	 */
	@JsonInclude(Include.NON_NULL)
	@JsonProperty("id")
	private String id;
	@JsonInclude(Include.NON_NULL)
	@JsonProperty("type")
	private String type;

	@JsonInclude(Include.NON_NULL)
	@JsonProperty("licenseType")
	private String licenseType;

	@JsonInclude(Include.NON_NULL)
	@JsonProperty("subdomain")
	private String subdomain;

	@JsonInclude(Include.NON_NULL)
	@JsonProperty("saml2Metadata")
	private String saml2Metadata;

	@JsonInclude(Include.NON_NULL)
	@JsonProperty("saml2TenantadminGroup")
	private String saml2TenantadminGroup;

	@JsonInclude(Include.NON_NULL)
	@JsonProperty("cfOrg")
	private String cfOrg;

	@JsonInclude(Include.NON_NULL)
	@JsonProperty("description")
	private String description;
	
	@JsonInclude(Include.NON_NULL)
	@JsonProperty("metadataUrl")
	private String metadataUrl;
	
	@JsonInclude(Include.NON_NULL)
	@JsonProperty("identityZoneUrl")
	private String identityZoneUrl;
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}
	
	public String getSubdomain() {
		return subdomain;
	}

	public void setSubdomain(String subdomain) {
		this.subdomain = subdomain;
	}

	public String getSaml2Metadata() {
		return saml2Metadata;
	}

	public void setSaml2Metadata(String saml2Metadata) {
		this.saml2Metadata = saml2Metadata;
	}

	public String getSaml2TenantadminGroup() {
		return saml2TenantadminGroup;
	}

	public void setSaml2TenantadminGroup(String saml2TenantadminGroup) {
		this.saml2TenantadminGroup = saml2TenantadminGroup;
	}

	public String getCfOrg() {
		return cfOrg;
	}

	public void setCfOrg(String cfOrg) {
		this.cfOrg = cfOrg;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}



	public String getMetadataUrl() {
		return metadataUrl;
	}

	public void setMetadataUrl(String metadataUrl) {
		this.metadataUrl = metadataUrl;
	}

	public String getIdentityZoneUrl() {
		return identityZoneUrl;
	}

	public void setIdentityZoneUrl(String identityZoneUrl) {
		this.identityZoneUrl = identityZoneUrl;
	}


}
