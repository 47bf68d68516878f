/*
 * Plain data holder for one role attribute exchanged as JSON through Jackson. It repeats the
 * coordinates of the role it belongs to (template app id, template name, role name, identity zone)
 * next to the attribute's name, value origin and value. Jackson builds it through the no-argument
 * constructor and the setters and writes it out through the getters; JsonRole keeps a list of
 * these.
 */
package com.sap.xs2.security.admin;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize
@JsonDeserialize
public class JsonAttribute {
	private String roleTemplateAppId;
	private String roleTemplateName;
	private String roleName;
	private String roleIdentityZone;

	private String attributeName;
	private String attributeValueOrigin;
	private String attributeValue;
	
	/**
	 * Needed by Jackson, which instantiates the object before calling the setters; every field
	 * starts as null.
	 */
	public JsonAttribute() {
		
	}
	
	/**
	 * Parameter order is the role coordinates first, then the attribute name, origin and value;
	 * all values are stored without checks, so nulls are kept.
	 */
	public JsonAttribute(String roleTemplateAppId, String roleTemplateName, String roleName, String roleIdentityZone,
			String attributeName, String attributeValueOrigin, String attributeValue) {
		this.roleTemplateAppId = roleTemplateAppId;
		this.roleTemplateName = roleTemplateName;
		this.roleName = roleName;
		this.roleIdentityZone = roleIdentityZone;
		this.attributeName = attributeName;
		this.attributeValueOrigin = attributeValueOrigin;
		this.attributeValue = attributeValue;
	}

	public String getRoleTemplateAppId() {
		return roleTemplateAppId;
	}
	public void setRoleTemplateAppId(String roleTemplateAppId) {
		this.roleTemplateAppId = roleTemplateAppId;
	}
	public String getRoleTemplateName() {
		return roleTemplateName;
	}
	public void setRoleTemplateName(String roleTemplateName) {
		this.roleTemplateName = roleTemplateName;
	}
	public String getRoleName() {
		return roleName;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	public String getRoleIdentityZone() {
		return roleIdentityZone;
	}
	public void setRoleIdentityZone(String roleIdentityZone) {
		this.roleIdentityZone = roleIdentityZone;
	}
	public String getAttributeName() {
		return attributeName;
	}
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	public String getAttributeValueOrigin() {
		return attributeValueOrigin;
	}
	public void setAttributeValueOrigin(String attributeValueOrigin) {
		this.attributeValueOrigin = attributeValueOrigin;
	}
	public String getAttributeValue() {
		return attributeValue;
	}
	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

}
