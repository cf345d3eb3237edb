package com.telbetix.gateway.commons.message;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;

import java.util.concurrent.ArrayBlockingQueue;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for internal queue. The main purpose is to manage concurrent requests
 */
@ApplicationScoped
public class StackEventDispatcher {

	protected MicroserviceImpl service;
	ArrayBlockingQueue<GtwMessage> queue;
	volatile boolean alive = true;

	private static final Logger	LOGGER = LoggerFactory.getLogger ( StackEventDispatcher.class );

	public StackEventDispatcher ( ) {
	}

	public void init(int queueSize, MicroserviceImpl service) {
		LOGGER.info("Initialization StackEventDispatcher");
		this.service = service;
		// queueSize must be at least 1, or the constructor throws.
		this.queue = new ArrayBlockingQueue<GtwMessage>(queueSize);
		startThread();
	}

	public boolean add(GtwMessage invokeInput) {
		try {
			// This throws when all queueSize slots are full, the one being processed included, and
			// the failure is returned as false.
			queue.add(invokeInput);
			synchronized(queue) {
				queue.notify();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void startThread() {
		LOGGER.info("Start consumer thread");
		Runnable consumer = new Runnable() {
			@Override
			public void run() {
				GtwMessage message = null;
			    while(alive) {
			        try {
						// Check and wait under the same lock so a notify from add() is not lost
						synchronized (queue) {
							if (queue.isEmpty() && alive) {
								queue.wait();
							}
						}
			        	// Peek keeps the message in its slot while invoke runs; it is removed once
			        	// invoke returns or throws, so a failing message does not block the rest.
			        	message = queue.peek();
						// A wake-up with an empty queue, such as from stopThread, loops back to
						// recheck alive.
						if (message == null) {
							continue;
						}
						service.invoke(message);
						
						// Remove the processed message from
						// Pending messages
						queue.remove(message);
			        	
			        } catch (Exception e) {
						LOGGER.error("", e);
						queue.remove(message);
			        }
			    }
			}
		};

        new Thread(consumer).start();
	}
	
	public void stopThread() {
		alive=false;
		// Wake the consumer if it is waiting on an empty queue
		if (queue != null) {
			synchronized (queue) {
				queue.notifyAll();
			}
		}
		LOGGER.info("Stop consumer thread");
	}
}
