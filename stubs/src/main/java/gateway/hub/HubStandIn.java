/*
 * Runs a small HTTP server on localhost that keeps service definitions keyed by uuid, starting
 * with a LOGGER entry that carries the given level and logger names, and answers getConfig lookups
 * with the stored definition or 404. POST requests register or unregister a definition, or send a
 * message through route. Route prints LOG payloads addressed to LOGGER.in, and answers REQ
 * messages to CONFIG-MANAGER.in from JSON files under the user's home folder. Other messages go to
 * each service that has a url and either a matching uuid plus ".in" or a matching binding key. If
 * no service accepts the message with a 2xx status, a REF notice is routed back to the sender's
 * ".in" key, and because a REF is never refused again, this recursion ends.
 */
package gateway.hub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the gateway's HUB server, playing its LOGGER and CONFIG-MANAGER services too: a
 * small working replacement written from what the library sends and expects. It keeps registered
 * microservice definitions, routes messages to them by routing key, answers undeliverable ones
 * with a REF notice, prints LOG messages and answers configuration requests from
 * ~/etc/gtw-deployable/A37 and A38.
 *
 * Settings (system properties): hub.port (8080), logger.level (1), logger.names (empty).
 */
public class HubStandIn {

	static final String API_PATH = "/api/services";
	static final String EVENT_PATH = "/api/events";

	private final Map<String, JsonObject> services = new ConcurrentHashMap<>();
	private final HttpServer server;
	private final PrintStream out;

	public HubStandIn(int port, String loggerLevel, String loggerNames, PrintStream out) throws IOException {
		this.out = out;
		JsonObject loggerValues = new JsonObject();
		loggerValues.addProperty("gtwMicroservice.level", loggerLevel);
		loggerValues.addProperty("gtwMicroservice.loggerNamesToLog", loggerNames);
		JsonObject logger = new JsonObject();
		logger.addProperty("uuid", "LOGGER");
		logger.add("otherValues", loggerValues);
		services.put("LOGGER", logger);

		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext(API_PATH, this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(System.getProperty("hub.port", "8080"));
		new HubStandIn(port, System.getProperty("logger.level", "1"), System.getProperty("logger.names", ""), System.out).start();
		System.out.println("HUB stand-in listening on port " + port);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(API_PATH.length());
		int status = 200;
		String answer = "";
		if (path.startsWith("/getConfig/")) {
			JsonObject definition = services.get(path.substring("/getConfig/".length()));
			if (definition == null)
				status = 404;
			else
				answer = definition.toString();
		} else if ("POST".equals(exchange.getRequestMethod())) {
			JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			if (path.equals("/registerservice"))
				services.put(text(body, "uuid"), body);
			else if (path.equals("/unregisterservice"))
				services.remove(text(body, "uuid"));
			else if (path.equals("/sendmessage"))
				route(body);
			else
				status = 404;
		} else {
			status = 404;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private void route(JsonObject message) {
		String key = text(message, "routingKey");
		if ("LOGGER.in".equals(key)) {
			JsonObject payload = message.getAsJsonObject("payload");
			if (payload != null && "LOG".equals(text(payload, "type")))
				out.println(text(message, "from") + " " + text(payload, "value"));
			return;
		}
		if ("CONFIG-MANAGER.in".equals(key)) {
			if ("REQ".equals(text(message, "messageType")))
				route(configManagerResponse(message));
			return;
		}
		boolean taken = false;
		for (JsonObject service : services.values()) {
			JsonArray bindingKeys = service.getAsJsonArray("bindingKeys");
			boolean bound = bindingKeys != null && bindingKeys.contains(new JsonPrimitive(key));
			if (service.has("url") && ((text(service, "uuid") + ".in").equals(key) || bound))
				taken |= post(text(service, "url") + EVENT_PATH, message);
		}
		if (!taken && !"REF".equals(text(message, "messageType")))
			route(undeliverable(message));
	}

	private static boolean post(String url, JsonObject message) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = connection.getOutputStream()) {
				os.write(message.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			connection.disconnect();
			return status >= 200 && status < 300;
		} catch (IOException e) {
			return false;
		}
	}

	private static JsonObject undeliverable(JsonObject message) {
		JsonObject notice = reply(message, "HUB", "REF", "MSG", message.toString());
		notice.addProperty("message", "Cannot deliver request to " + text(message, "routingKey"));
		return notice;
	}

	/**
	 * A MAP {"GTW.A37CONF": uuid} (or GTW.A38CONF) gets that configuration, a FUN GTW.LISTCONF (or
	 * GTW.A38LIS) every configuration of the folder by uuid; anything else an empty value.
	 */
	private static JsonObject configManagerResponse(JsonObject request) {
		JsonObject payload = request.getAsJsonObject("payload");
		String type = payload == null ? "MAP" : text(payload, "type");
		String value = payload == null ? null : text(payload, "value");
		String answer = "";
		try {
			if ("MAP".equals(type) && value != null) {
				JsonObject parameters = JsonParser.parseString(value).getAsJsonObject();
				for (String folder : new String[] { "A37", "A38" }) {
					if (parameters.has("GTW." + folder + "CONF")) {
						File file = new File(deployFolder(folder), parameters.get("GTW." + folder + "CONF").getAsString() + ".json");
						if (file.isFile())
							answer = Files.readString(file.toPath());
					}
				}
			} else if ("FUN".equals(type) && ("GTW.LISTCONF".equals(value) || "GTW.A38LIS".equals(value))) {
				JsonObject list = new JsonObject();
				File[] files = deployFolder("GTW.LISTCONF".equals(value) ? "A37" : "A38").listFiles((dir, name) -> name.endsWith(".json"));
				if (files != null) {
					for (File file : files)
						list.add(file.getName().substring(0, file.getName().length() - 5), JsonParser.parseString(Files.readString(file.toPath())));
				}
				answer = list.toString();
			}
		} catch (IOException | RuntimeException e) {
			answer = "";
		}
		return reply(request, "CONFIG-MANAGER", "RES", type, answer);
	}

	private static File deployFolder(String type) {
		return new File(System.getProperty("user.home") + "/etc/gtw-deployable/" + type);
	}

	private static JsonObject reply(JsonObject to, String from, String messageType, String payloadType, String value) {
		JsonObject reply = new JsonObject();
		reply.addProperty("from", from);
		reply.addProperty("routingKey", text(to, "from") + ".in");
		reply.addProperty("messageType", messageType);
		if (to.has("correlationId"))
			reply.add("correlationId", to.get("correlationId"));
		reply.addProperty("timestamp", System.currentTimeMillis());
		reply.addProperty("TTL", 30000L);
		JsonObject payload = new JsonObject();
		payload.addProperty("type", payloadType);
		payload.addProperty("value", value);
		reply.add("payload", payload);
		return reply;
	}

	private static String text(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}
}
