/*
 * Plain holder for seven service URL strings with a getter and setter each, filled once by
 * UrlPropertiesConfig from the "gtw-url" configuration.
 */
package com.telbetix.gateway.commons.propertiesUtils;

/**
 * This class models the properties of the required urls in a specific Java bean
 */
public class UrlProperties {
	
	/**
	 * Filled from key URL.HUB rather than a key named after the field; like every field here it
	 * stays null when its key is missing.
	 */
	String gateway;
	
	String telbetixAdapter;
	
	String configManager;
	
	String as400Adapter;
	
	String listener;
	
	String dispatcher;
	
	/**
	 * Filled from key URL.RESOURCE; keys are matched case-sensitively.
	 */
	String resourceManager;
	
	public String getResourceManager() {
		return resourceManager;
	}

	public void setResourceManager(String resourceManager) {
		this.resourceManager = resourceManager;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public void setTelbetixAdapter(String telbetixAdapter) {
		this.telbetixAdapter = telbetixAdapter;
	}

	public void setConfigManager(String configManager) {
		this.configManager = configManager;
	}

	public void setAs400Adapter(String as400Adapter) {
		this.as400Adapter = as400Adapter;
	}

	public String getGateway() {
		return gateway;
	}

	public String getTelbetixAdapter() {
		return telbetixAdapter;
	}
	public String getConfigManager() {
		return configManager;
	}
	public String getAs400Adapter() {
		return as400Adapter;
	}

	public String getListener() {
		return listener;
	}

	public void setListener(String listener) {
		this.listener = listener;
	}

	public String getDispatcher() {
		return dispatcher;
	}

	public void setDispatcher(String dispatcher) {
		this.dispatcher = dispatcher;
	}	

}
