/*
 * Receives the messages the HUB posts here as JSON and queues each one on the
 * StackEventDispatcher. The HTTP status tells the HUB whether the queue took it.
 */
package gateway.example;

import com.telbetix.gateway.commons.message.StackEventDispatcher;
import com.telbetix.gateway.models.message.GtwMessage;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Where the HUB delivers this microservice's messages (ConfigHelper.CONFIG_EVENTPATH).
 */
@Path("events")
public class EventsResource {

	@Inject
	StackEventDispatcher dispatcher;

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response event(GtwMessage message) {
		// The answer is 200 when add accepts the message and 503 when add returns false. In the
		// tests, add returns false when the dispatcher has no free slot.
		return dispatcher.add(message) ? Response.ok().build() : Response.status(Status.SERVICE_UNAVAILABLE).build();
	}
}
