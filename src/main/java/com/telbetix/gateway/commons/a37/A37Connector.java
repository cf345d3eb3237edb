package com.telbetix.gateway.commons.a37;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

/**
 * Contract for a connector that forwards A37 events and notices to the Dispatcher. Each call
 * reports success as a boolean rather than throwing, so callers have to check the result.
 */
public interface A37Connector {

	/**
	 * Initialization of the connector
	 * 
	 * @param microserviceConfig microservice configuration properties
	 * @return a boolean to test the connection resulted OK or KO
	 */
	public boolean init(GtwMicroserviceDef microserviceConfig);

	/**
	 * Send event to the Dispatcher
	 * 
	 * @param a37Evt A37 event
	 * @return a boolean to ve confirmed that the message is sent
	 */
	public boolean registerEvent(SPIIoTEvent a37Evt);

	/**
	 * Send notice to the Dispatcher
	 * 
	 * @param a37Notice A37 notice
	 * @return a boolean to ve confirmed that the notice is sent
	 */
	public boolean registerNotice(SPIIoTNotice a37Notice);

	/**
	 * Disconnects the connector to the Dispatcher and clears the resources
	 * 
	 * @return a boolean to be confirmed than the resources are free
	 */
	public boolean destroy();

}
