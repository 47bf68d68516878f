/*
 * Binds one subscription record through Jackson accessors. The facade's subscribe returns one, and
 * its listings by app or by tenant return lists of them.
 */
package com.sap.xs2.security.admin;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Map;

/**
 * A subscription of a tenant to an app. The server may add information, e.g. the subscribed URL.
 */
@JsonSerialize
@JsonDeserialize
public class JsonSubscription {
	private String id;
	private String appId;
	private String tenantId;
	/**
	 * This holds a free-form JSON object and stays null when the response carries no such key.
	 */
	private Map<String, Object> information;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getTenantId() {
		return tenantId;
	}
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
	public Map<String, Object> getInformation() {
		return information;
	}
	public void setInformation(Map<String, Object> information) {
		this.information = information;
	}

}
