/*
 * Ties the microservice to the CDI application scope. When the scope starts, it prepares the
 * dispatcher and then configures the service. Before the scope ends, it stops the service and then
 * the dispatcher thread.
 */
package gateway.example;

import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.message.StackEventDispatcher;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.BeforeDestroyed;
import javax.enterprise.context.Initialized;
import javax.enterprise.event.Observes;
import javax.inject.Inject;

import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.inject.ConfigProperty;

/**
 * Starts the microservice with the application and stops it before the application ends.
 */
@ApplicationScoped
public class ExampleStartup {

	@Inject
	ExampleService service;

	@Inject
	StackEventDispatcher dispatcher;

	@Inject
	@ConfigProperty(name = "CONFIG_NAME")
	String configName;

	public void start(@Observes @Initialized(ApplicationScoped.class) Object init) {
		// The dispatcher comes first so it can take events once the service registers. The 10
		// bounds its queue: when the queue is full, add refuses and EventsResource answers 503.
		dispatcher.init(10, service);
		// Loads the configuration named by CONFIG_NAME. In the tests, init with such a
		// configuration registers the service with the HUB.
		service.init(ConfigHelper.getConfig(ConfigProvider.getConfig(), configName, true));
	}

	public void stop(@Observes @BeforeDestroyed(ApplicationScoped.class) Object destroyed) {
		// The service is destroyed before the dispatcher thread stops. In the tests, destroy
		// unregisters it from the HUB.
		service.destroy();
		dispatcher.stopThread();
	}
}
