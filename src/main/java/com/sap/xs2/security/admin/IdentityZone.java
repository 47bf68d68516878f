/*
 * Carries an identity zone to and from the UAA as JSON, with Jackson binding each field through
 * its accessor pair; fields the caller leaves unset stay null.
 */
package com.sap.xs2.security.admin;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * An identity zone as the UAA lists it under /identity-zones.
 */
@JsonSerialize
@JsonDeserialize
public class IdentityZone {
	private String id;
	private String name;
	/**
	 * This is optional in practice: the test helper that makes zones sets only id and name.
	 */
	private String subdomain;
	private String description;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSubdomain() {
		return subdomain;
	}
	public void setSubdomain(String subdomain) {
		this.subdomain = subdomain;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

}
