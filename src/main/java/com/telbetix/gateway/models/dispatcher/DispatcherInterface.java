package com.telbetix.gateway.models.dispatcher;

import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;

/**
 * The way to the HUB: registration, messages and the definitions it keeps.
 */
public interface DispatcherInterface {

	boolean registerMicroservice(GtwMicroserviceDef microservice);

	boolean unregisterMicroservice(GtwMicroserviceDef microservice) throws IOException;

	boolean sendMessage(GtwMessage message) throws IOException;

	GtwMicroserviceDef getMicroserviceDefinition(String uuid);
}
