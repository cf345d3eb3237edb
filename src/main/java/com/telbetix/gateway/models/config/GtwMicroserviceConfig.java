package com.telbetix.gateway.models.config;

import java.util.Map;

/**
 * A configuration as the CONFIG-MANAGER answers it: its uuid and its values by name.
 */
public class GtwMicroserviceConfig {

	private String uuid;
	private Map<String, String> values;

	public String getUuid() {
		return uuid;
	}

	public Map<String, String> getValues() {
		return values;
	}
}
