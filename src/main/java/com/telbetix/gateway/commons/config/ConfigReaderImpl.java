/*
 * Fetches microservice configurations from the config manager through the current service's
 * request/response messaging. Each method addresses a message to the config manager's ".in"
 * routing key, sets its sender to this service's UUID, sends it and decodes the JSON reply with
 * Gson. getConfig asks for one A37 or A38 configuration by UUID. getConfigurationsList asks for
 * all configurations of a type, keyed by name.
 */
package com.telbetix.gateway.commons.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.utilities.Utilities;
import com.telbetix.gateway.models.config.ConfigReaderInterface;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigReaderImpl implements ConfigReaderInterface {

	@Inject
	Utilities utilities;

	private final static Logger LOGGER = LoggerFactory.getLogger(ConfigReaderImpl.class);

	@Override
	public GtwMicroserviceConfig getConfig(ConfigType type, String uuid) {
		LOGGER.debug("Get configuration " + type + " uuid " + uuid);
		MicroserviceImpl service = utilities.selectService();
		LOGGER.debug("Get service " + service);
		Map<String, String> parameters = new HashMap<String, String>();
		GtwMicroserviceConfig config = null;
		GtwMicroserviceDef def = service.getMicroserviceDefinition();
		LOGGER.debug("Get configuration def " + def);
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setRoutingKey(ConfigHelper.CONFIG_UUID_CONFIG_MANAGER + ".in");
		gtwMessage.setFrom(def.getUuid());
		// Types other than A37 and A38 send an empty map, which serialises as "{}".
		switch (type) {
			case A37:
				parameters.put("GTW.A37CONF", uuid);
				break;
			case A38:
				parameters.put("GTW.A38CONF", uuid);
				break;
			default:
				break;
		}
		String json = new Gson().toJson(parameters);
		LOGGER.debug("Get configuration json " + json);
		PayloadObject requestPayload = new PayloadObject(PayloadType.MAP, json);
		gtwMessage.setPayload(requestPayload);
		// The reply is read without checks, so a null response or payload ends in a
		// NullPointerException.
		GtwMessage response = service.request(gtwMessage);
		LOGGER.debug("Get configuration response " + response);
		String jsonConfig = response.getPayload().getValue();
		LOGGER.debug("Get configuration jsonConfig " + jsonConfig);
		// Gson returns null for null JSON text, so a reply with no value yields a null config.
		config = new Gson().fromJson(jsonConfig, GtwMicroserviceConfig.class);
		LOGGER.debug("Get configuration config " + config);
		return config;

	}

	@Override
	public Map<String, GtwMicroserviceConfig> getConfigurationsList(ConfigType type) {
		GtwMessage gtwMessage = new GtwMessage();
		gtwMessage.setFrom(utilities.selectService().getMicroserviceDefinition().getUuid());
		gtwMessage.setRoutingKey(ConfigHelper.CONFIG_UUID_CONFIG_MANAGER + ".in");
		PayloadObject requestPayload = null;
		// Other types leave the payload null, and the message is sent without one.
		switch (type) {
			case A37:
				requestPayload = new PayloadObject(PayloadType.FUN, "GTW.LISTCONF");
				break;
			case A38:
				requestPayload = new PayloadObject(PayloadType.FUN, "GTW.A38LIS");
				break;
			default:
				break;
		}
		gtwMessage.setPayload(requestPayload);
		GtwMessage response = utilities.selectService().request(gtwMessage);
		// Starts empty so a missing reply, payload or text still returns an empty map.
		Map<String, GtwMicroserviceConfig> map = new HashMap<String, GtwMicroserviceConfig>();
		if (response != null && response.getPayload() != null) {
			String jsonList = response.getPayload().getValue();
			if (jsonList != null && jsonList.length() > 0) {
				// The anonymous TypeToken subclass keeps the generic type, so Gson builds the
				// values as GtwMicroserviceConfig objects instead of generic maps.
				Type typeOfHashMap = new TypeToken<Map<String, GtwMicroserviceConfig>>() {
				}.getType();
				map = new Gson().fromJson(jsonList, typeOfHashMap);
			}
		}
		return map;
	}

}
