/*
 * Holds a SAML identity provider's settings as a Jackson bean, which
 * IdentityProvider.getConfigValue reads from the provider's config string through JsonUtils.
 * Jackson takes the JSON keys from the getter and setter names, so renaming an accessor changes
 * the stored format.
 */
package com.sap.xs2.security.admin;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Map;

/**
 * The config of a SAML identity provider. The metadata location holds the metadata document
 * itself.
 */
@JsonSerialize
@JsonDeserialize
public class IdentityProviderDefinition {
	private String metaDataLocation;
	/**
	 * The facade fills this with the entity id parsed from the metadata, e.g. url + "/fidp" in the
	 * facade tests.
	 */
	private String idpEntityAlias;
	private String zoneId;
	private String nameID;
	/**
	 * This is a primitive, so it reads as 0 when the JSON omits it.
	 */
	private int assertionConsumerIndex;
	private boolean metadataTrustCheck;
	/**
	 * This is false when the JSON omits it. The facade's add call takes it as an argument, its
	 * three-argument update turns it on, and the four-argument update sets it as given.
	 */
	private boolean showSamlLink;
	private String linkText;
	/**
	 * Keys are UAA attribute names and values are the IdP's names; sci.map maps email to mail,
	 * given_name to first_name and family_name to last_name.
	 */
	private Map<String, Object> attributeMappings;

	public String getMetaDataLocation() {
		return metaDataLocation;
	}
	public void setMetaDataLocation(String metaDataLocation) {
		this.metaDataLocation = metaDataLocation;
	}
	public String getIdpEntityAlias() {
		return idpEntityAlias;
	}
	public void setIdpEntityAlias(String idpEntityAlias) {
		this.idpEntityAlias = idpEntityAlias;
	}
	public String getZoneId() {
		return zoneId;
	}
	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}
	public String getNameID() {
		return nameID;
	}
	public void setNameID(String nameID) {
		this.nameID = nameID;
	}
	public int getAssertionConsumerIndex() {
		return assertionConsumerIndex;
	}
	public void setAssertionConsumerIndex(int assertionConsumerIndex) {
		this.assertionConsumerIndex = assertionConsumerIndex;
	}
	public boolean isMetadataTrustCheck() {
		return metadataTrustCheck;
	}
	public void setMetadataTrustCheck(boolean metadataTrustCheck) {
		this.metadataTrustCheck = metadataTrustCheck;
	}
	public boolean isShowSamlLink() {
		return showSamlLink;
	}
	public void setShowSamlLink(boolean showSamlLink) {
		this.showSamlLink = showSamlLink;
	}
	public String getLinkText() {
		return linkText;
	}
	public void setLinkText(String linkText) {
		this.linkText = linkText;
	}
	public Map<String, Object> getAttributeMappings() {
		return attributeMappings;
	}
	public void setAttributeMappings(Map<String, Object> attributeMappings) {
		this.attributeMappings = attributeMappings;
	}

}
