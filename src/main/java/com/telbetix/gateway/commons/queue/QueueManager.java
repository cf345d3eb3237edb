/*
 * Declares what a gateway queue backend offers: start-up and disposal, creating, purging and
 * removing queues, registering consumers from microservice definitions, and writing gateway
 * messages.
 */
package com.telbetix.gateway.commons.queue;

import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.GtwMessageDeliveryException;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;

public interface QueueManager {
	boolean init();

	void setDurableQueues(boolean durableQueues);

	void dispose();

	void createQueue(GtwMicroserviceDef def) throws IOException;

	/**
	 * Purge and remove identify a queue by plain name, while creation takes a whole microservice
	 * definition.
	 */
	void purgeQueue(String name) throws IOException;

	void removeQueue(String name) throws IOException;

	void registerConsumer(GtwMicroserviceDef def) throws IOException;

	void unregisterConsumer(GtwMicroserviceDef def) throws IOException;

	/**
	 * Writing may fail either with an I/O error or with the gateway's own delivery exception.
	 */
	void writeMessage(GtwMessage gm) throws IOException, GtwMessageDeliveryException;
}
