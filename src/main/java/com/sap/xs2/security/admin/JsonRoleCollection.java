/*
 * Data holder for a named role collection with a description and an identity zone, mapped by
 * Jackson through its default constructor and accessors.
 */
package com.sap.xs2.security.admin;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize
@JsonDeserialize
public class JsonRoleCollection {
	private String name;
	/**
	 * Stays "uaa" whenever neither JSON input nor a caller sets it.
	 */
	private String identityZone = "uaa";
	private String description;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIdentityZone() {
		return identityZone;
	}
	public void setIdentityZone(String identityZone) {
		this.identityZone = identityZone;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
}
