package com.sap.xs2.security.admin;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;

/**
 * An identity provider of a zone. Its config travels as a JSON string, e.g. the JSON form of an
 * IdentityProviderDefinition for type "saml".
 */
@JsonSerialize
@JsonDeserialize
public class IdentityProvider {
	private String id;
	private String type;
	private String originKey;
	private boolean active;
	private String name;
	private String identityZoneId;
	private String config;

	/**
	 * Reads the config string as the given type.
	 */
	public <T> T getConfigValue(Class<T> clazz) throws IOException {
		return JsonUtils.readValue(config, clazz);
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getOriginKey() {
		return originKey;
	}
	public void setOriginKey(String originKey) {
		this.originKey = originKey;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIdentityZoneId() {
		return identityZoneId;
	}
	public void setIdentityZoneId(String identityZoneId) {
		this.identityZoneId = identityZoneId;
	}
	public String getConfig() {
		return config;
	}
	public void setConfig(String config) {
		this.config = config;
	}

}
