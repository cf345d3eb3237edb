/*
 * Reads stored configurations of one type, either one by uuid or all of them by key.
 */
package com.telbetix.gateway.models.config;

import java.util.Map;

public interface ConfigReaderInterface {

	GtwMicroserviceConfig getConfig(ConfigType type, String uuid);

	Map<String, GtwMicroserviceConfig> getConfigurationsList(ConfigType type);
}
