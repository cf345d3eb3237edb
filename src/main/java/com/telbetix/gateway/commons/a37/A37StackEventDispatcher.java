/*
 * Queues gateway messages and has a pool of consumer threads pass each one to the service's invoke
 * method. init stops any earlier consumers, builds a new bounded queue and starts fresh threads,
 * so it must run before add is called. add drops a message when the queue is full, while consumers
 * poll it and retry a failed invoke until it succeeds or stopThread is called. Subclasses supply
 * only the logger.
 */
package com.telbetix.gateway.commons.a37;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.InvokeException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public abstract class A37StackEventDispatcher {
	ArrayBlockingQueue<GtwMessage> queue;
	volatile boolean consumersAlive = true;
	volatile boolean retryAlive = true;
	protected MicroserviceImpl service;

	private int queueSize;

	protected abstract Logger getLogger();

	/**
	 * queueSize sets both the queue capacity and the number of consumer threads, so 10 gives a
	 * 10-slot queue and 10 threads.
	 */
	public void init(int queueSize, MicroserviceImpl service) {
		this.queueSize = queueSize;
		stopThread();
		getLogger().info("Initialization StackEventDispatcher");
		this.service = service;
		queue = new ArrayBlockingQueue<>(queueSize);
		startThread();
	}

	// insert data in the stack
	public boolean add(GtwMessage invokeInput) {
		try {
			// ArrayBlockingQueue.add throws IllegalStateException when the queue is full, so a
			// full queue returns false instead of blocking the caller.
			queue.add(invokeInput);
			return true;
		}
		catch (Exception e) {
			return false;
		}

	}

	private void startThread() {
		consumersAlive = true;
		retryAlive = true;
		getLogger().info("Start " + queueSize + " consumer threads");
		for (int i = 0; i < queueSize; i++) {
			Runnable consumer = new Runnable() {

				public void run() {
					GtwMessage message = null;
					while (consumersAlive) {
						try {
							// Polled with a timeout, so an idle consumer sees stopThread.
							message = queue.poll(100, TimeUnit.MILLISECONDS);
						}
						catch (InterruptedException ex) {
						}
						if (message != null) {
							// A message whose invoke throws InvokeException is retried every 100
							// ms until it succeeds, or is dropped once stopThread clears
							// retryAlive.
							while (retryAlive) {
								try {
									service.invoke(message);
									break;
								}
								catch (InvokeException e) {
									getLogger().error("", e);
									try {
										Thread.sleep(100);
									}
									catch (InterruptedException e1) {
									}
								}
							}
						}
						else {
							try {
								Thread.sleep(5L);
							}
							catch (InterruptedException e) {
							}
						}
					}
				}
			};
			new Thread(consumer).start();
		}
	}

	/**
	 * The threads are not interrupted: each exits after its current poll, sleep or retry sees the
	 * cleared flags.
	 */
	public void stopThread() {
		consumersAlive = false;
		retryAlive = false;
		getLogger().info("Stop consumer thread");
	}

}
