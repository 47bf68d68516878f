/*
 * Data holder for a role and its attributes, mapped to and from JSON by Jackson through the
 * getters and setters. The role points to a role template by template name and app id, belongs to
 * an identity zone and owns a list of JsonAttribute entries, each of which repeats those role
 * coordinates.
 */
package com.sap.xs2.security.admin;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonSerialize
@JsonDeserialize
public class JsonRole {

	private String roleTemplateName;
	private String roleTemplateAppId;
	private String name;
	private String identityZone;
	/**
	 * Null until set; the constructor and the setter keep the caller's list object itself, so
	 * later changes to that list show up here.
	 */
	private List<JsonAttribute> attributeList;
	private String description;
	private String version;
	
	/**
	 * Used by Jackson; leaves every field null.
	 */
	public JsonRole() {
		
	}
	
	/**
	 * The parameter order differs from JsonAttribute: template name comes before template app id
	 * here.
	 */
	public JsonRole(String roleTemplateName, String roleTemplateAppId, String name, String identityZone,
			List<JsonAttribute> attributeList, String description, String version) {
		super();
		this.roleTemplateName = roleTemplateName;
		this.roleTemplateAppId = roleTemplateAppId;
		this.name = name;
		this.identityZone = identityZone;
		this.attributeList = attributeList;
		this.description = description;
		this.version = version;
	}



	public String getRoleTemplateName() {
		return roleTemplateName;
	}
	public void setRoleTemplateName(String roleTemplateName) {
		this.roleTemplateName = roleTemplateName;
	}
	public String getRoleTemplateAppId() {
		return roleTemplateAppId;
	}
	public void setRoleTemplateAppId(String roleTemplateAppId) {
		this.roleTemplateAppId = roleTemplateAppId;
	}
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
	public List<JsonAttribute> getAttributeList() {
		return attributeList;
	}
	public void setAttributeList(List<JsonAttribute> attributeList) {
		this.attributeList = attributeList;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	
}
