/*
 * Checks the two queueing dispatchers against a recording service. StackEventDispatcher hands
 * messages to invoke in arrival order, drops a message whose handler throws, and refuses a new one
 * while its only slot is taken. A37StackEventDispatcher retries after InvokeException, refuses
 * when its consumer is busy and its queue is full, and ends its consumer thread on stop.
 */
package com.telbetix.gateway.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.gateway.commons.a37.A37StackEventDispatcher;
import com.telbetix.gateway.commons.message.StackEventDispatcher;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.InvokeException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StackDispatchersTest {

	/** Records what invoke hands on and on which thread; "fail" throws once, "block" waits for the release latch. */
	static class RecordingService extends MicroserviceImpl {
		/**
		 * Records values in the order the handler saw them. The consumer thread writes this list
		 * and the test thread reads it.
		 */
		final List<String> handled = new CopyOnWriteArrayList<>();
		/**
		 * The test counts this down to let a "block" message finish.
		 */
		final CountDownLatch release = new CountDownLatch(1);
		/**
		 * Counts down once for each call that does not throw. The test waits on it.
		 */
		final CountDownLatch done;
		/**
		 * Only the first "fail" throws, so a retried "fail" completes.
		 */
		boolean failed;
		/**
		 * Volatile because the consumer thread writes it and the test thread reads it to join that
		 * thread.
		 */
		volatile Thread consumer;

		RecordingService(int expected) {
			done = new CountDownLatch(expected);
		}

		@Override
		public GtwMessage manageInvokeRequest(GtwMessage input) throws InvokeException {
			String value = input.getPayload().getValue();
			handled.add(value);
			consumer = Thread.currentThread();
			if (value.equals("fail") && !failed) {
				failed = true;
				throw new InvokeException();
			}
			if (value.equals("block")) {
				try {
					// Waits at most 5 s, so a test that never releases the latch still ends.
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			done.countDown();
			return null;
		}

		@Override
		public Logger getLogger() {
			return LoggerFactory.getLogger(RecordingService.class);
		}
	}

	static GtwMessage message(String value) {
		GtwMessage message = new GtwMessage();
		message.setPayload(new PayloadObject(PayloadType.MSG, value));
		return message;
	}

	@Test
	void stackEventDispatcherDeliversInOrderAndDropsAFailingMessage() throws Exception {
		RecordingService service = new RecordingService(2);
		StackEventDispatcher dispatcher = new StackEventDispatcher();
		dispatcher.init(5, service);
		assertTrue(dispatcher.add(message("one")));
		assertTrue(dispatcher.add(message("fail")));
		assertTrue(dispatcher.add(message("two")));
		// The two countdowns come from "one" and "two". "fail" threw and was not retried, so it
		// appears only once in handled.
		assertTrue(service.done.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("one", "fail", "two"), service.handled);
		dispatcher.stopThread();
	}

	@Test
	void stackEventDispatcherRefusesWhenFull() throws Exception {
		RecordingService service = new RecordingService(1);
		StackEventDispatcher dispatcher = new StackEventDispatcher();
		dispatcher.init(1, service);
		assertTrue(dispatcher.add(message("block")));
		// the message being handled still holds the only slot
		assertFalse(dispatcher.add(message("late")));
		service.release.countDown();
		assertTrue(service.done.await(5, TimeUnit.SECONDS));
		// "late" was refused, so only "block" was handled.
		assertEquals(List.of("block"), service.handled);
		dispatcher.stopThread();
	}

	static class TestA37Dispatcher extends A37StackEventDispatcher {
		@Override
		protected Logger getLogger() {
			return LoggerFactory.getLogger(TestA37Dispatcher.class);
		}
	}

	@Test
	void a37DispatcherRetriesOnInvokeExceptionAndRefusesWhenFull() throws Exception {
		RecordingService service = new RecordingService(2);
		TestA37Dispatcher dispatcher = new TestA37Dispatcher();
		// A queue of one slot served by one consumer.
		dispatcher.init(1, service);
		assertTrue(dispatcher.add(message("block")));
		// Spins until the consumer has taken "block", which leaves the queue slot free.
		while (!service.handled.contains("block"))
			Thread.sleep(5);
		// the one consumer is busy: one message waits in the queue, the next is refused
		assertTrue(dispatcher.add(message("fail")));
		assertFalse(dispatcher.add(message("refused")));
		service.release.countDown();
		assertTrue(service.done.await(5, TimeUnit.SECONDS));
		// "fail" appears twice: the first attempt threw and was retried, and the second counted
		// down. Together with "block", that makes the two expected counts.
		assertEquals(List.of("block", "fail", "fail"), service.handled);
		// Gives the consumer time to go idle before it is stopped.
		Thread.sleep(100);
		// the idle consumer ends on stop
		dispatcher.stopThread();
		// Joins with a time limit, then checks that the thread really ended.
		service.consumer.join(2000);
		assertFalse(service.consumer.isAlive());
	}
}
