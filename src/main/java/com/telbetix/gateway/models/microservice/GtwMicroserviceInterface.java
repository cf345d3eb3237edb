package com.telbetix.gateway.models.microservice;

import com.telbetix.gateway.models.message.GtwMessage;

public interface GtwMicroserviceInterface {

	boolean isActive();

	GtwMicroserviceDef getMicroserviceDefinition();

	/**
	 * Handles an incoming message that is not a response; the result, if any, is the reply.
	 */
	GtwMessage manageInvokeRequest(GtwMessage input) throws InvokeException;
}
