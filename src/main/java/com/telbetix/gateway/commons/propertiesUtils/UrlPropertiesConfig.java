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
	public synchronized UrlProperties getdUrlProperties() {
		
		if (this.urlProperties==null) {
			this.buildUrlProperties();
		}
		
		return this.urlProperties;
	}
	
	/**
	 * Creates and sets the fields of the bean
	 */
	private void buildUrlProperties() {		

		// Assigned only once filled, so if reading throws, the next call builds it again.
		UrlProperties urlProperties = new UrlProperties();							

		//Attenzione!: la ricerca della property è case sensitive
		Properties props = new Properties();
		props.putAll(ConfigHelper.getConfig(ConfigProvider.getConfig(), "gtw-url", true).getProperties());				

		// A missing key leaves its field null.
		urlProperties.setGateway(props.getProperty("URL.HUB"));		
		urlProperties.setTelbetixAdapter(props.getProperty("URL.TELBETIX-ADAPTER"));		
		urlProperties.setConfigManager(props.getProperty("URL.CONFIG-MANAGER"));
		urlProperties.setAs400Adapter(props.getProperty("URL.AS400-ADAPTER"));
		urlProperties.setListener(props.getProperty("URL.LISTENER"));
		urlProperties.setDispatcher(props.getProperty("URL.DISPATCHER"));
		urlProperties.setResourceManager(props.getProperty("URL.RESOURCE"));
		this.urlProperties = urlProperties;
	}

}
