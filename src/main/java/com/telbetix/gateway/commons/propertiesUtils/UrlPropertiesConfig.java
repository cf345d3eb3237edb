package com.telbetix.gateway.commons.propertiesUtils;

import com.telbetix.gateway.commons.config.ConfigHelper;

import java.util.Properties;

import javax.enterprise.context.ApplicationScoped;

import org.eclipse.microprofile.config.ConfigProvider;

/**
 * This class builds the properties of the required urls in a specific Java bean
 */
@ApplicationScoped
public class UrlPropertiesConfig {
	
	private UrlProperties urlProperties;
	
	public UrlPropertiesConfig() {}
	
	/**
	 * Builds the bean on first call; later calls return that same instance.
	 */
	public UrlProperties getdUrlProperties() {
		
		if (this.urlProperties==null) {
			this.buildUrlProperties();
		}
		
		return this.urlProperties;
	}
	
	/**
	 * Creates and sets the fields of the bean
	 */
	private void buildUrlProperties() {		

		// Assigned before reading config, so if reading throws, later calls get this empty bean
		// and never rebuild.
		this.urlProperties = new UrlProperties();							

		//Attenzione!: la ricerca della property è case sensitive
		Properties props = new Properties();
		props.putAll(ConfigHelper.getConfig(ConfigProvider.getConfig(), "gtw-url", true).getProperties());				

		// A missing key leaves its field null.
		this.urlProperties.setGateway(props.getProperty("URL.HUB"));		
		this.urlProperties.setTelbetixAdapter(props.getProperty("URL.TELBETIX-ADAPTER"));		
		this.urlProperties.setConfigManager(props.getProperty("URL.CONFIG-MANAGER"));
		this.urlProperties.setAs400Adapter(props.getProperty("URL.AS400-ADAPTER"));
		this.urlProperties.setListener(props.getProperty("URL.LISTENER"));
		this.urlProperties.setDispatcher(props.getProperty("URL.DISPATCHER"));
		this.urlProperties.setResourceManager(props.getProperty("URL.RESOURCE"));
	}

}
