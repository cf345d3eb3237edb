/*
 * An example microservice whose request handler logs the sender and returns a new message holding
 * the request's payload. Type, correlation id and sender are not set on the reply here.
 */
package gateway.example;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example microservice: answers each request with its payload.
 */
public class ExampleService extends MicroserviceImpl {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExampleService.class);

	@Override
	public GtwMessage manageInvokeRequest(GtwMessage input) {
		logInfo("Request from " + input.getFrom());
		GtwMessage reply = new GtwMessage();
		// The reply reuses the request's payload object rather than a copy, so both messages share
		// it.
		reply.setPayload(input.getPayload());
		return reply;
	}

	@Override
	public Logger getLogger() {
		return LOGGER;
	}
}
