/*
 * Runs the HUB jobs end to end in a fixed order. start() brings up the HubStandIn server and an
 * events endpoint on free ports, writes the service's properties file, starts Weld with
 * TestService, then initialises the dispatcher before the service. The ordered tests share this
 * state: registration, request and its failures, configuration reads, setConfig (order 5, before
 * the logging test), logging, the OpenAPI document, and finally destroy, which runs last because
 * it unregisters the service.
 */
package com.telbetix.gateway.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.gateway.commons.api.OpenAPI;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.logback.GatewayAppenderCheckLevel;
import com.telbetix.gateway.commons.message.StackEventDispatcher;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.models.config.ConfigReaderInterface;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import gateway.hub.HubStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.enterprise.inject.Produces;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.StreamingOutput;

import org.eclipse.microprofile.config.ConfigProvider;
import org.eclipse.microprofile.config.spi.ConfigProviderResolver;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The jobs that go through the HUB: the library's beans in a CDI container, the HUB stand-in on a
 * free port, and an events endpoint that hands what the HUB posts to a StackEventDispatcher.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HubJobsTest {

	/** The microservice: answers each request with its payload, "slow" after a second, "none" not at all. */
	public static class TestService extends MicroserviceImpl {
		/**
		 * Collects every undelivered notice the service receives, across all tests. The list is
		 * copy-on-write so waitFor can stream it while another thread may add to it.
		 */
		static final List<GtwMessage> UNDELIVERED = new CopyOnWriteArrayList<>();

		@Override
		public GtwMessage manageInvokeRequest(GtwMessage input) {
			// For payload "none" the handler returns no reply, and test 3 calls invoke with it to
			// see that nothing fails.
			if (input.getPayload().getValue().equals("none"))
				return null;
			if (input.getPayload().getValue().equals("slow")) {
				try {
					// One second is longer than the 200 ms timeout test 3 gives request, so that
					// request comes back null.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag rather than dropping it.
					Thread.currentThread().interrupt();
				}
			}
			GtwMessage reply = new GtwMessage();
			// Only the payload is set here. Test 2 finds RES, the request's correlation id and
			// TEST on the reply, so the library fills those in.
			reply.setPayload(new PayloadObject(PayloadType.MSG, "echo:" + input.getPayload().getValue()));
			return reply;
		}

		@Override
		public void manageUndeliveredMessage(GtwMessage undeliveredMessage) {
			// The library's own handling runs first, then the notice is recorded for waitFor.
			super.manageUndeliveredMessage(undeliveredMessage);
			UNDELIVERED.add(undeliveredMessage);
		}

		@Override
		public Logger getLogger() {
			return LoggerFactory.getLogger("gateway.test.Service");
		}

		/** The host supplies it; OpenAPI only needs it injected. */
		@Produces
		static ServletContext servletContext() {
			// A proxy that answers null to every call, which is enough for the bean to be
			// injected.
			return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null);
		}
	}

	/**
	 * Captures everything the HUB server prints, including forwarded log lines such as "TEST
	 * INF...". Tests 5 and 6 search it.
	 */
	static final ByteArrayOutputStream loggerOut = new ByteArrayOutputStream();
	static HubStandIn hub;
	static HttpServer events;
	static WeldContainer container;
	static TestService service;
	static StackEventDispatcher dispatcher;
	static String settings;

	static int freePort() throws Exception {
		// Port 0 lets the system pick an unused port. The socket is closed so that a server can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms, up to 200 times (about 10 seconds). The final assertion makes a
		// condition that never becomes true fail the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static GtwMicroserviceDef atHub(String uuid) {
		// Asks the HUB, through the DispatcherInterface bean, for the definition it holds under
		// this uuid. The answer is null when none is registered, as test 8 expects.
		return container.select(DispatcherInterface.class).get().getMicroserviceDefinition(uuid);
	}

	static GtwMessage message(String routingKey, String value) {
		// The message is from TEST with an MSG payload. Its type and correlation id are left to
		// the code under test.
		GtwMessage message = new GtwMessage();
		message.setFrom("TEST");
		message.setRoutingKey(routingKey);
		message.setPayload(new PayloadObject(PayloadType.MSG, value));
		return message;
	}

	@BeforeAll
	static void start() throws Exception {
		int hubPort = freePort();
		int servicePort = freePort();
		hub = new HubStandIn(hubPort, "1", "gateway.test", new PrintStream(loggerOut, true));
		hub.start();
		events = HttpServer.create(new InetSocketAddress("localhost", servicePort), 0);
		// A cached pool serves each post on its own thread, so concurrent posts from the HUB don't
		// wait for one another.
		events.setExecutor(Executors.newCachedThreadPool());
		// Behaves like EventsResource: the dispatcher decides between 200 and 503.
		events.createContext(ConfigHelper.CONFIG_EVENTPATH, exchange -> {
			GtwMessage message = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), GtwMessage.class);
			// -1 as the length means the response has no body.
			exchange.sendResponseHeaders(dispatcher.add(message) ? 200 : 503, -1);
			exchange.close();
		});
		events.start();

		// Uuid TEST at the events server's URL, the HUB's URL, one binding key TEST.in, and
		// configurated=1 so that init registers it.
		settings = "gtwMicroservice.UUID=TEST\ngtwMicroservice.URL=http://localhost:" + servicePort + "\ngtwMicroservice.hub.URL=http://localhost:" + hubPort
				+ "\ngtwMicroservice.bindingKey1=TEST.in\ngtwMicroservice.configurated=1\n";
		ConfigSourcesTest.write(ConfigHelper.CONFIG_BASEPATH + "test-service.properties", settings);
		// Releases the cached Config so the new file becomes a source.
		ConfigProviderResolver.instance().releaseConfig(ConfigProvider.getConfig());

		container = new Weld().addBeanClass(TestService.class).initialize();
		service = container.select(TestService.class).get();
		dispatcher = container.select(StackEventDispatcher.class).get();
		// Queue of 10, set up before the service, so events posted once the HUB knows the service
		// are accepted.
		dispatcher.init(10, service);
		// init returns true for a configured definition. Registration then continues in the
		// background, hence the wait for ready.
		assertTrue(service.init(ConfigHelper.getConfig(ConfigProvider.getConfig(), "test-service", true)));
		waitFor(() -> service.getMicroserviceDefinition().isReady());
	}

	@AfterAll
	static void stop() {
		// Shuts down in reverse order of start: the dispatcher thread, the container, then the
		// events server and the HUB.
		dispatcher.stopThread();
		container.shutdown();
		events.stop(0);
		hub.stop();
	}

	@Test
	@Order(1)
	void initRegistersTheConfiguredDefinition() {
		GtwMicroserviceDef registered = atHub("TEST");
		assertEquals(service.getMicroserviceDefinition().getUrl(), registered.getUrl());
		// The HUB holds the URL and binding keys read from the properties file.
		assertEquals(List.of("TEST.in"), registered.getBindingKeys());
	}

	@Test
	@Order(2)
	void requestIsAnsweredThroughManageInvokeRequest() {
		GtwMessage request = message("TEST.in", "ping");
		// TEST.in is this service's own binding key, so the service answers itself. request waits
		// up to 5000 ms for the reply.
		GtwMessage reply = service.request(request, 5000);
		assertEquals(MessageType.RES, reply.getMessageType());
		// The reply carries the request's correlation id, so request must have set one before
		// sending.
		assertEquals(request.getCorrelationId(), reply.getCorrelationId());
		assertEquals("TEST", reply.getFrom());
		assertEquals("echo:ping", reply.getPayload().getValue());
	}

	@Test
	@Order(3)
	void requestGivesNullOnTimeoutAndOnUndeliveredNotice() throws Exception {
		// "slow" sleeps 1000 ms, longer than the 200 ms limit, so request gives null instead of
		// waiting for the late reply.
		assertNull(service.request(message("TEST.in", "slow"), 200));
		// No service binds NOBODY.in, so request gives null. The undelivered notice also reaches
		// manageUndeliveredMessage, which the next line waits for.
		assertNull(service.request(message("NOBODY.in", "lost"), 5000));
		waitFor(() -> TestService.UNDELIVERED.stream().anyMatch(m -> m.getRoutingKey().equals("NOBODY.in")));
		// a request that the handler leaves unanswered sends no reply
		GtwMessage unanswered = message("TEST.in", "none");
		unanswered.setMessageType(MessageType.REQ);
		unanswered.setCorrelationId("unanswered");
		// invoke is called directly with a REQ. manageInvokeRequest returns null here, and invoke
		// completes without throwing.
		service.invoke(unanswered);
	}

	@Test
	@Order(4)
	void configurationsAreReadFromTheConfigManager() throws Exception {
		// The file in the A37 deploy folder is named after the uuid, and its JSON has the fields
		// of GtwMicroserviceConfig.
		ConfigSourcesTest.write(ConfigHelper.CONFIG_DEPLOYA37PATH + "CFG1.json", "{\"uuid\":\"CFG1\",\"values\":{\"k\":\"v\"}}");
		ConfigReaderInterface reader = container.select(ConfigReaderInterface.class).get();
		assertEquals("v", reader.getConfig(ConfigType.A37, "CFG1").getValues().get("k"));
		// An unknown uuid gives null rather than an exception.
		assertNull(reader.getConfig(ConfigType.A37, "UNKNOWN"));
		assertEquals(Set.of("CFG1"), reader.getConfigurationsList(ConfigType.A37).keySet());
		// The A38 folder has no file, so the list is empty rather than null.
		assertTrue(reader.getConfigurationsList(ConfigType.A38).isEmpty());
	}

	@Test
	@Order(6)
	void logEventsReachTheLogger() throws Exception {
		GatewayAppenderCheckLevel checkLevel = container.select(GatewayAppenderCheckLevel.class).get();
		// The appender check gets its names in the background, so the test waits for them before
		// logging.
		waitFor(() -> checkLevel.getNames() != null);
		Logger forwarded = LoggerFactory.getLogger("gateway.test.Forwarded");
		// Forwarded lines reach loggerOut as the uuid, a three-letter level and the text with {}
		// filled in, for example "TEST INFinfo-1".
		forwarded.info("info-{}", 1);
		forwarded.warn("warn-1");
		forwarded.error("error-1");
		forwarded.debug("debug-1");
		// A debug line from a logger outside gateway.test does not appear at all.
		LoggerFactory.getLogger("other.test.Quiet").debug("debug-2");
		String lines = loggerOut.toString(StandardCharsets.UTF_8);
		for (String line : List.of("TEST INFinfo-1", "TEST WARwarn-1", "TEST ERRerror-1", "TEST DBGdebug-1"))
			assertTrue(lines.contains(line), line);
		assertFalse(lines.contains("debug-2"));

		// level "0" at the LOGGER turns debug off, also after setConfig restarted the polling
		GtwMicroserviceDef logger = atHub("LOGGER");
		// otherValues is the live map, so the new level changes the LOGGER definition that is
		// registered again on the next line.
		logger.getOtherValues().put("gtwMicroservice.level", "0");
		container.select(DispatcherInterface.class).get().registerMicroservice(logger);
		// Starts level polling again for TEST, then waits until level 0 has been read.
		checkLevel.init("TEST");
		waitFor(() -> "0".equals(checkLevel.getLevel()));
		forwarded.debug("debug-3");
		assertFalse(loggerOut.toString(StandardCharsets.UTF_8).contains("debug-3"));
	}

	@Test
	@Order(7)
	void openApiDocumentNamesTheServiceAndTheBaseUrl() throws Exception {
		// Every call on the proxy returns the same URL buffer, which is what getRequestURL gives.
		// The base URL in the document is that URL without openapi.yaml.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> new StringBuffer("http://localhost:8081/api/services/openapi.yaml"));
		ByteArrayOutputStream document = new ByteArrayOutputStream();
		((StreamingOutput) container.select(OpenAPI.class).get().getOpenApiYAML(request).getEntity()).write(document);
		String text = document.toString(StandardCharsets.UTF_8);
		// The title is the service's uuid.
		assertTrue(text.contains("title: TEST"), text);
		assertTrue(text.contains("url: http://localhost:8081/api/services/"), text);
		assertTrue(text.contains("/openapi.yaml:"), text);
	}

	@Test
	@Order(5)
	void setConfigRewritesTheFileAndRegistersTheNewDefinition() throws Exception {
		Map<String, String[]> parameters = new HashMap<>();
		// Rebuilds the current settings as request parameters, one value each: the key comes
		// before the first = and the value after it.
		for (String line : settings.split("\n"))
			parameters.put(line.split("=")[0], new String[] { line.substring(line.indexOf('=') + 1) });
		// Sends configurated 0, yet the rewritten file keeps 1, as checked below.
		parameters.put("gtwMicroservice.configurated", new String[] { "0" });
		parameters.put("extra.key", new String[] { "extra" });
		// A blank value is left out of the file.
		parameters.put("blank.key", new String[] { "" });
		service.setConfig(parameters);

		String file = Files.readString(Path.of(ConfigHelper.CONFIG_BASEPATH + "test-service.properties"));
		assertTrue(file.contains("extra.key=extra"));
		assertTrue(file.contains("gtwMicroservice.configurated=1"));
		assertFalse(file.contains("blank.key"));
		// Waits until the HUB holds the new definition carrying the extra key.
		waitFor(() -> atHub("TEST") != null && "extra".equals(atHub("TEST").getOtherValues().get("extra.key")));
		// the running registration was stopped and unregistered before the new one
		assertTrue(loggerOut.toString(StandardCharsets.UTF_8).contains("TEST INFUnregister microservice TEST"));
		// The service must be ready again before the later tests use it.
		waitFor(() -> service.getMicroserviceDefinition().isReady());
	}

	@Test
	@Order(8)
	void destroyUnregistersAndAnUnconfiguredDefinitionDoesNotRegister() throws Exception {
		service.destroy();
		// destroy unregisters straight away, so the HUB has no TEST right after it.
		assertNull(atHub("TEST"));
		GtwMicroserviceDef other = new GtwMicroserviceDef();
		other.setUuid("OTHER");
		// A definition that is not configurated makes init return false.
		assertFalse(service.init(other));
		// Gives any background registration 300 ms, in which it would have reached the HUB.
		Thread.sleep(300);
		assertNull(atHub("OTHER"));
	}
}
