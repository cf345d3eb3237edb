/*
 * Holds the gateway's shared configuration constants: directory paths under the user's home,
 * working-file names, microservice UUIDs, API paths and network defaults. getConfig finds a
 * MicroProfile config source by name, adding the properties extension when asked.
 */
package com.telbetix.gateway.commons.config;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.spi.ConfigSource;

public class ConfigHelper {

	// Microprofile basePath for configuration read
	public static final String CONFIG_BASEPATH = System.getProperty("user.home") + "/etc/gtw-configuration/";
	public static final String CONFIG_DEFAULT = "microprofile.config";

	// Plugins template microprofile basePath
	public static final String CONFIG_BASEPLUGINSTEMPLATE = System.getProperty("user.home") + "/etc/gtw-plugin-template/";

	// Plugins microprofile basePath
	public static final String CONFIG_BASEPLUGINSPROPS = System.getProperty("user.home") + "/etc/gtw-plugin-configuration/";

	// Source A37 basePath
	public static final String CONFIG_BASEYAML = System.getProperty("user.home") + "/etc/gtw-yamlconfig/";

	/**
	 * Built once at class load from user.home, so for home /home/gw this is
	 * /home/gw/etc/gtw-yamlconfig/A37/.
	 */
	public static final String CONFIG_A37YAML = CONFIG_BASEYAML + "A37/";

	public static final String CONFIG_A38YAML = CONFIG_BASEYAML + "A38/";

	// Destination A37 basePath
	public static final String CONFIG_DEPLOYBASEPATH = System.getProperty("user.home") + "/etc/gtw-deployable/";
	/**
	 * The deployable A37 and A38 folders mirror the source yaml layout under a separate base.
	 */
	public static final String CONFIG_DEPLOYA37PATH = CONFIG_DEPLOYBASEPATH + "A37/";
	public static final String CONFIG_DEPLOYA38PATH = CONFIG_DEPLOYBASEPATH + "A38/";

	// Payload basePath
	public static final String CONFIG_PAYLOADBASEPATH = System.getProperty("user.home") + "/etc/Payloads/";

	/**
	 * Appended by getConfig when its extension flag is set.
	 */
	public static final String CONFIGFILE_EXTENSION = ".properties";

	/**
	 * These UUIDs also name routing targets: ConfigReaderImpl sends to CONFIG_UUID_CONFIG_MANAGER
	 * followed by ".in".
	 */
	public static final String CONFIG_UUID_TELBETIX_ADAPTER = "TELBETIX-ADAPTER";
	public static final String CONFIG_UUID_HUB = "HUB";
	public static final String CONFIG_UUID_DEPLOYER = "DEPLOYER";
	public static final String CONFIG_UUID_AS400_CONNECTOR = "AS400-CONNECTOR";
	public static final String CONFIG_UUID_A37_TELBETIX_DISPATCHER = "A37-TELBETIX-DISPATCHER";
	public static final String CONFIG_UUID_A37_INFLUXDB_DISPATCHER = "A37-INFLUXDB-DISPATCHER";
	public static final String CONFIG_UUID_A37_MQTT_DISPATCHER = "A37-MQTT-DISPATCHER";
	public static final String CONFIG_UUID_CONFIG_MANAGER = "CONFIG-MANAGER";
	public static final String CONFIG_UUID_LOGGER = "LOGGER";
	public static final String CONFIG_UUID_RESOURCE_MANAGER = "RESOURCE-MANAGER";
	public static final String CONFIG_UUID_AS400_LISTENER = "AS400-LISTENER";
	public static final String CONFIG_UUID_DUMMY_PRODUCER = "DUMMY-PRODUCER";
	public static final String CONFIG_UUID_DUMMY_CONSUMER = "DUMMY-CONSUMER";

	// Working directory
	public static final String CONFIG_WORKINGDIR = System.getProperty("user.home") + "/etc/gtw-workingdir/";
	/**
	 * Bare file names, meant to be resolved inside CONFIG_WORKINGDIR.
	 */
	public static final String CONFIG_WORKINGDIR_MICROSERVICEACTIVE = "activePlugins.txt";
	public static final String CONFIG_WORKINGDIR_QUEUEREADCHECK = "queueReadCheck.txt";

	/**
	 * Paths that begin with a slash, meant to be appended after a host and port.
	 */
	public static final String CONFIG_APIPATH = "/api/services";
	public static final String CONFIG_EVENTPATH = "/api/events";

	/**
	 * CONFIG_WORKINGDIR already ends in a slash, which gives .../gtw-workingdir/plugins-cache with
	 * no trailing slash.
	 */
	public static final String CONFIG_PLUGINS_CACHE_DIR = CONFIG_WORKINGDIR + "plugins-cache";

	/**
	 * Fallbacks for the host, plugin base URL and port; the port is kept as a string.
	 */
	public static final String CONFIG_DEFAULT_IP = "localhost";
	public static final String CONFIG_DEFAULT_PLUGINS_URL = "http://localhost";
	public static final String CONFIG_DEFAULT_PLUGINS_PORT = "8080";

	/**
	 * The config source of config named name, with CONFIGFILE_EXTENSION appended when extension
	 * is true; null when there is none.
	 */
	public static ConfigSource getConfig(Config config, String name, boolean extension) {
		// Name "HUB" with extension true looks for "HUB.properties". The match is exact and
		// case-sensitive, and the first matching source in the config's own source order is
		// returned.
		String sourceName = extension ? name + CONFIGFILE_EXTENSION : name;
		for (ConfigSource source : config.getConfigSources()) {
			if (sourceName.equals(source.getName()))
				return source;
		}
		// Reached when no source has the name, so callers must check for null.
		return null;
	}

}
