/*
 * Checks the static builders in MessageUtilities for error and undeliverable messages, and its
 * test for events and notices. It also checks how LanguageImplementation.getTranslation fills
 * placeholders, and the version that ProjectVersionHelper reads from the build or gives when it
 * can't.
 */
package com.telbetix.gateway.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.implementation.LanguageImplementation;
import com.telbetix.gateway.commons.message.MessageUtilities;
import com.telbetix.gateway.commons.version.ProjectVersionHelper;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class HelpersTest {

	@Test
	void errorMessagesGoBackToTheSenderWithTheOriginalAsPayload() {
		GtwMessage original = new GtwMessage();
		original.setFrom("A");
		original.setRoutingKey("B.in");
		original.setCorrelationId("42");
		original.setPayload(new PayloadObject(PayloadType.FUN, "F"));

		// The error goes back to the sender: from A gives routing key A.in. Its sender becomes B,
		// correlation id 42 is kept, and the original travels as JSON in an MSG payload.
		GtwMessage error = MessageUtilities.buildErrorMessage("B", "failed", original);
		assertEquals(MessageType.REF, error.getMessageType());
		assertEquals("A.in", error.getRoutingKey());
		assertEquals("B", error.getFrom());
		assertEquals("42", error.getCorrelationId());
		assertEquals(PayloadType.MSG, error.getPayload().getType());
		// Parsing the payload back shows the whole original is embedded, down to its routing key
		// B.in.
		assertEquals("B.in", new Gson().fromJson(error.getPayload().getValue(), GtwMessage.class).getRoutingKey());

		// The undeliverable notice is sent as HUB and back to A.in. Its text names the key it
		// could not reach, and its TTL is 30000.
		GtwMessage undeliverable = MessageUtilities.buildUndeliverableErrorMessage(original);
		assertEquals("HUB", undeliverable.getFrom());
		assertEquals("Cannot deliver request to B.in", undeliverable.getMessage());
		assertEquals("A.in", undeliverable.getRoutingKey());
		assertEquals(Long.valueOf(30000), undeliverable.getTTL());
	}

	@Test
	void eventsAndNoticesAreRecognised() {
		GtwMessage message = new GtwMessage();
		message.setPayload(new PayloadObject(PayloadType.EVT, ""));
		// EVT and NOT both count, but MSG does not.
		assertTrue(MessageUtilities.isEventOrNoticeMessage(message));
		message.getPayload().setType(PayloadType.NOT);
		assertTrue(MessageUtilities.isEventOrNoticeMessage(message));
		message.getPayload().setType(PayloadType.MSG);
		assertFalse(MessageUtilities.isEventOrNoticeMessage(message));
	}

	@Test
	void translationFillsPlaceholders() {
		LanguageImplementation language = new LanguageImplementation();
		// %N takes the N-th argument by index, so "%1 then %0" with a and b gives "b then a". The
		// %s form is filled in order, giving "count 3".
		assertEquals("b then a", language.getTranslation("k", "%1 then %0", "a", "b"));
		assertEquals("count 3", language.getTranslation("k", "count %s", 3));
		assertEquals("plain", language.getTranslation("k", "plain"));
		// With no text, the result is the key, followed by the arguments when there are any.
		assertEquals("k with params: a b", language.getTranslation("k", null, "a", "b"));
		assertEquals("k", language.getTranslation("k", null));
	}

	@Test
	void projectVersionComesFromTheBuild() {
		String version = new ProjectVersionHelper().getProjectVersion();
		// Accepts forms such as 1, 1.2.3 or 1.2-SNAPSHOT. The version itself is passed as the
		// failure message.
		assertTrue(version.matches("\\d+(\\.\\d+)*(-SNAPSHOT)?"), version);

		// a class loader without build.properties gives the error marker
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// An empty URL list and a null parent leave only the bootstrap loader, which finds none of
		// the project's resources.
		thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
		try {
			assertEquals("ERROR", new ProjectVersionHelper().getProjectVersion());
		} finally {
			// The loader is restored in finally, so a failing assertion does not leave other tests
			// with the empty loader.
			thread.setContextClassLoader(loader);
		}
	}
}
