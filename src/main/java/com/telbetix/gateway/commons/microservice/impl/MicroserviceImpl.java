/*
 * Base class for a gateway microservice. It builds a definition from properties, keeps it
 * registered with the injected dispatcher through a background registration thread, and sends
 * messages through that dispatcher. Blocking requests are matched to their replies through a
 * static map of one-slot queues keyed by correlation id: request fills the map and invoke empties
 * it. The order of calls matters: postCostruct creates the map before request or invoke use it,
 * init must run before sending, and setConfig rewrites the properties file, then tears down and
 * re-runs init with the rebuilt definition.
 */
package com.telbetix.gateway.commons.microservice.impl;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.logback.GatewayAppenderCheckLevel;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;
import com.telbetix.gateway.models.microservice.InvokeException;
import com.telbetix.gateway.models.registration.RegistrationThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.config.spi.ConfigSource;
import org.slf4j.Logger;

/**
 * Subclasses supply the logger through getLogger; every log helper and the registration thread
 * write through it.
 */
@ApplicationScoped
public abstract class MicroserviceImpl implements GtwMicroserviceInterface {

    /**
     * Set by each init(GtwMicroserviceDef) call and null before the first one, so
     * getMicroserviceDefinition, destroy and setConfig all rely on init having run.
     */
    private GtwMicroserviceDef gtwMicroserviceDef;
    /**
     * Recorded by loadMicroserviceDefinition. Its name picks the file that setConfig rewrites, so
     * setConfig needs an earlier init(ConfigSource) with a non-null source.
     */
    private ConfigSource config;
    /**
     * Static and therefore shared by every instance. request parks a one-slot queue here under its
     * correlation id, and invoke drops a matching RES or REF into it.
     */
    private static Map<String, BlockingQueue<GtwMessage>> lockQueues = null;

    @Inject
    protected DispatcherInterface outputDispatcher;
    @Inject
    protected GatewayAppenderCheckLevel appender;
    protected RegistrationThread registrationThread;

    @PostConstruct
    public void postCostruct() {
        // The map is created only once. request and invoke use it without a null check, so this
        // must have run before either of them.
        if (lockQueues == null) {
            lockQueues = new ConcurrentHashMap<>();
        }
    }

    /**
     * Builds the definition from the source, or from the classpath file when the source is null,
     * then registers it.
     */
    public boolean init(ConfigSource configSource) {
        return init(loadMicroserviceDefinition(configSource));
    }

    /**
     * Each call makes a fresh registration thread and replaces the reference to any earlier one.
     * Registration and appender setup happen only for a definition flagged as configured;
     * otherwise false is returned and nothing starts.
     */
    public boolean init(GtwMicroserviceDef gtwMicroserviceDef) {

        registrationThread = new RegistrationThreadImpl(outputDispatcher, getLogger());
        this.gtwMicroserviceDef = gtwMicroserviceDef;
        if (gtwMicroserviceDef.isConfigurated()) {
            logInfo("Register microservice " + getMicroserviceDefinition().getUuid());
            registrationThread.setMicroservice(this);
            registrationThread.startRegistrationThread();
            appender.init(getMicroserviceDefinition().getUuid());
            return true;
        } else {
            logError("Microservice " + getMicroserviceDefinition().getUuid() + " not configured. Isn't possible to register");
            return false;
        }
    }

    /**
     * The registration loop is stopped and the service unregistered only when the definition is
     * configured. An IOException from unregistering is logged, and the appender is torn down in
     * every case.
     */
    public void destroy() {
        if (gtwMicroserviceDef.isConfigurated()) {
            logInfo("Unregister microservice " + getMicroserviceDefinition().getUuid());
            try {
                registrationThread.stopRegistrationThread();
                outputDispatcher.unregisterMicroservice(getMicroserviceDefinition());
            } catch (IOException e) {
                logError(e);
            }
        }
        appender.destroy();
    }

    /**
     * The registration thread copies this into the definition's active flag on each round.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public GtwMicroserviceDef getMicroserviceDefinition() {
        return gtwMicroserviceDef;
    }

    public ConfigSource getConfigSource() {
        return config;
    }

    public void setConfig(Map<String, String[]> map) {

        String name = config.getName();

        Properties props = new Properties();
        try {
            // The file under ConfigHelper.CONFIG_BASEPATH named after the config source is
            // replaced whole rather than merged with the old contents.
            File fileProps = new File(ConfigHelper.CONFIG_BASEPATH + name);
            if (fileProps.exists())
                fileProps.delete();

            for (Map.Entry<String, String[]> record : map.entrySet()) {
                if (record.getValue()[0].isEmpty())
                    continue;
                props.put(record.getKey(), record.getValue()[0]);
            }
            // force configuration parameter
            props.put("gtwMicroservice.configurated", "1");

            try (OutputStream out = new FileOutputStream(fileProps)) {
                props.store(out, "");
                out.flush();
            }
        } catch (Exception e) {
            // Only the message is logged. The definition is still rebuilt from whatever props
            // holds, and init runs anyway.
            logError(e.getMessage());
        }

        GtwMicroserviceDef gtwMicroserviceDef = new GtwMicroserviceDef();

        // The key mapping is the same as in loadMicroserviceDefinition. The A37, A38 and
        // configured flags turn on only for the exact value "1", both binding keys append to one
        // list, and unrecognised keys land in otherValues.
        for (Map.Entry<Object, Object> e : props.entrySet()) {
            switch (e.getKey().toString()) {

                case "gtwMicroservice.URL":
                    gtwMicroserviceDef.setUrl(e.getValue().toString());
                    continue;
                case "gtwMicroservice.routingKey":
                    gtwMicroserviceDef.setRoutingKey(e.getValue().toString());
                    continue;
                case "gtwMicroservice.UUID":
                    gtwMicroserviceDef.setUuid(e.getValue().toString());
                    continue;
                case "gtwMicroservice.bindingKey1":
                    String bindingKey1 = e.getValue().toString();
                    if (bindingKey1 != null)
                        gtwMicroserviceDef.getBindingKeys().add(bindingKey1);
                    continue;
                case "gtwMicroservice.bindingKey2":
                    String bindingKey2 = e.getValue().toString();
                    if (bindingKey2 != null)
                        gtwMicroserviceDef.getBindingKeys().add(bindingKey2);
                    continue;
                case "gtwMicroservice.configurated":
                    if (e.getValue().toString().equals("1"))
                        gtwMicroserviceDef.setConfigurated(true);
                    continue;
                case "gtwMicroservice.A37":
                    if (e.getValue().toString().equals("1"))
                        gtwMicroserviceDef.setA37Plugin(true);
                    continue;
                case "gtwMicroservice.A38":
                    if (e.getValue().toString().equals("1"))
                        gtwMicroserviceDef.setA38Plugin(true);
                    continue;

                default:
                    gtwMicroserviceDef.getOtherValues().put(e.getKey().toString(), e.getValue().toString());
            }

        }

        // An instance the registration thread has marked ready is unregistered first, so the new
        // definition registers under its own settings.
        if (getMicroserviceDefinition().isReady())
            destroy();

        init(gtwMicroserviceDef);
    }

    /**
     * Reads gtw-service-config.properties through the context class loader when the source is
     * null; otherwise it copies the source's properties. If an IOException is thrown, it is logged
     * and the return value stays null.
     */
    private GtwMicroserviceDef loadMicroserviceDefinition(ConfigSource configSource) {
        config = configSource;
        GtwMicroserviceDef gtwMicroserviceDef = null;
        InputStream propsIs = null;
        Properties props = new Properties();

        try {
            if (configSource == null) {
                propsIs = Thread.currentThread().getContextClassLoader().getResourceAsStream("gtw-service-config.properties");
                props.load(propsIs);
                propsIs.close();
            } else {
                props.putAll(configSource.getProperties());
            }
            gtwMicroserviceDef = new GtwMicroserviceDef();

            // Properties iteration does not follow file order, so the order of the two binding
            // keys in the list is not fixed.
            for (Map.Entry<Object, Object> e : props.entrySet()) {
                switch (e.getKey().toString()) {

                    case "gtwMicroservice.URL":
                        gtwMicroserviceDef.setUrl(e.getValue().toString());
                        continue;
                    case "gtwMicroservice.routingKey":
                        gtwMicroserviceDef.setRoutingKey(e.getValue().toString());
                        continue;
                    case "gtwMicroservice.UUID":
                        gtwMicroserviceDef.setUuid(e.getValue().toString());
                        continue;
                    case "gtwMicroservice.bindingKey1":
                        String bindingKey1 = e.getValue().toString();
                        if (bindingKey1 != null)
                            gtwMicroserviceDef.getBindingKeys().add(bindingKey1);
                        continue;
                    case "gtwMicroservice.bindingKey2":
                        String bindingKey2 = e.getValue().toString();
                        if (bindingKey2 != null)
                            gtwMicroserviceDef.getBindingKeys().add(bindingKey2);
                        continue;
                    case "gtwMicroservice.configurated":
                        if (e.getValue().toString().equals("1"))
                            gtwMicroserviceDef.setConfigurated(true);
                        continue;
                    case "gtwMicroservice.A37":
                        if (e.getValue().toString().equals("1"))
                            gtwMicroserviceDef.setA37Plugin(true);
                        continue;
                    case "gtwMicroservice.A38":
                        if (e.getValue().toString().equals("1"))
                            gtwMicroserviceDef.setA38Plugin(true);
                        continue;

                    default:
                        gtwMicroserviceDef.getOtherValues().put(e.getKey().toString(), e.getValue().toString());
                }

            }
        } catch (IOException e) {
            getLogger().error("", e);
        }

        return gtwMicroserviceDef;
    }

    /**
     * Routes an incoming message. A RES or REF that carries a correlation id is a reply: it is
     * handed to the request waiting on that id, and a REF's payload is also parsed as the
     * undelivered original. Anything else is handled by manageInvokeRequest and answered through
     * sendResponse.
     */
    public void invoke(GtwMessage input) throws InvokeException {

        // LOG payloads are not echoed into the debug log.
        if (!input.getPayload().getType().equals(PayloadType.LOG))
            logDebug("Invoked with " + input);
        GtwMessage response;
        String correlationId = input.getCorrelationId();
        if (correlationId != null && correlationId.length() > 0 && (input.getMessageType() == MessageType.RES || input.getMessageType() == MessageType.REF)) {
            if (lockQueues.containsKey(correlationId)) {
                // offer never blocks. It fails when the one-slot queue already holds a reply, so a
                // second reply for the same id is dropped.
                if (lockQueues.get(correlationId).offer(input)) {
                    getLogger().debug("Response offered to wait queue " + correlationId + " from " + input.getFrom());
                } else {
                    getLogger().debug("Cannot offer response to wait queue " + correlationId + " from " + input.getFrom());
                }
            } else
                getLogger().debug("No waiting queue for response message with correlationId " + correlationId + " from " + input.getFrom());
            // A REF also wakes the waiting request, which turns it into a null result.
            if (input.getMessageType() == MessageType.REF) {
                Gson gson = new Gson();
                GtwMessage undeliveredMsg = gson.fromJson(input.getPayload().getValue(), GtwMessage.class);
                manageUndeliveredMessage(undeliveredMsg);
            }
        } else {
            response = null;
            // A REF without a correlation id has no waiter, and response stays null, so
            // sendResponse sends nothing.
            if (input.getMessageType() == MessageType.REF) {
                Gson gson = new Gson();
                GtwMessage undeliveredMsg = gson.fromJson(input.getPayload().getValue(), GtwMessage.class);
                manageUndeliveredMessage(undeliveredMsg);
            } else {
                response = manageInvokeRequest(input);
            }
            sendResponse(input, response);
        }

    }

    /**
     * Defaults are filled in only where a field is unset. For example, a message with no TTL gets
     * 30000 ms, and one with no routing key gets this service's own key. Until the registration
     * thread marks the definition ready, nothing is sent and false is returned.
     */
    public boolean sendMessage(GtwMessage msg) {
        boolean result = false;

        if (getMicroserviceDefinition().isReady()) {
            if (msg.getRoutingKey() == null) {
                msg.setRoutingKey(getMicroserviceDefinition().getRoutingKey());
            }
            if (msg.getTimestamp() == null) {
                msg.setTimestamp(System.currentTimeMillis());
            }
            if (msg.getTTL() == null) {
                msg.setTTL(1000L * 30);
            }
            String logMsg = "Sending message from " + msg.getFrom() + " with routing path " + msg.getRoutingKey();

            if (msg.getCorrelationId() != null)
                logMsg += " with cId " + msg.getCorrelationId();
            getLogger().debug(logMsg);
            try {

                outputDispatcher.sendMessage(msg);
                result = true;
            } catch (IOException e) {
                getLogger().error("", e);
                result = false;
            }
        } else
            System.out.println("Microservice " + getMicroserviceDefinition().getUuid() + " not ready. Cannot send message");

        return result;
    }

    /**
     * Blocking request and reply. The queue is registered before sending, so a fast reply cannot
     * arrive before its waiter exists. The result is null on timeout, on interrupt, or when the
     * reply is a REF. If sendMessage returns false, the call simply waits out the timeout.
     */
    public GtwMessage request(GtwMessage input, long timeout) {

        getLogger().debug("Request received by " + getMicroserviceDefinition().getUuid());
        GtwMessage response = null;
        // A random UUID, so requests sent within the same millisecond get their own ids.
        String correlationId = UUID.randomUUID().toString();
        input.setMessageType(MessageType.REQ);
        input.setCorrelationId(correlationId);
        BlockingQueue<GtwMessage> lockQueue = new ArrayBlockingQueue<GtwMessage>(1);
        lockQueues.put(correlationId, lockQueue);

        sendMessage(input);
        try {
            response = lockQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            lockQueues.remove(correlationId);
            getLogger().error(getMicroserviceDefinition().getUuid(), e);
        }

        // The entry is removed after the wait, so a late reply finds no queue and invoke only logs
        // it.
        lockQueues.remove(correlationId);
        if (response != null && response.getMessageType() == MessageType.REF)
            response = null;
        return response;
    }

    public GtwMessage request(GtwMessage input) {
        // The default timeout is 30000 ms.
        return request(input, 30000);
    }

    /**
     * Only reports the loss. A null message goes to the error log, a message with no payload or a
     * LOG payload goes to standard output, and anything else is logged at info level.
     */
    public void manageUndeliveredMessage(GtwMessage undeliveredMessage) {
        if (undeliveredMessage == null)
            getLogger().error("Undelivered message is null ");
        else if (undeliveredMessage.getPayload() == null)
            System.out.println(getMicroserviceDefinition().getUuid() + "Undelivered message from " + undeliveredMessage.getFrom() + " with routingKey " + undeliveredMessage.getRoutingKey());
        else if (undeliveredMessage.getPayload().getType().equals(PayloadType.LOG))
            System.out.println(getMicroserviceDefinition().getUuid() + "Undelivered message from " + undeliveredMessage.getFrom() + " with routingKey " + undeliveredMessage.getRoutingKey());

        else
            getLogger().info("Undelivered message from " + undeliveredMessage.getFrom() + " with routingKey " + undeliveredMessage.getRoutingKey());
    }

    public void sendResponse(GtwMessage input, GtwMessage response) {
        // A reply goes out when the handler returned a REF, or when the input was a REQ with a
        // correlation id. A handler that returned null sends nothing.
        if (response != null && (response.getMessageType() == MessageType.REF || (input.getCorrelationId() != null && input.getMessageType() == MessageType.REQ))) {
            response.setFrom(getMicroserviceDefinition().getUuid());
            // The reply is routed to the sender's input key; for example, input from "svcA" is
            // answered on "svcA.in".
            response.setRoutingKey(input.getFrom() + ".in");
            // A handler-returned REF keeps its type. Anything else goes out as a RES carrying the
            // request's correlation id when it has one.
            if (response.getMessageType() != MessageType.REF)
                response.setMessageType(MessageType.RES);
            if (input.getCorrelationId() != null)
                response.setCorrelationId(input.getCorrelationId());
            sendMessage(response);
        }
    }

    public void logDebug(String message) {
        getLogger().debug(message);
    }

    public void logWarning(String message) {
        getLogger().warn(message);
    }

    public void logInfo(String message) {
        getLogger().info(message);
    }

    public void logError(String message) {
        getLogger().error(message);
    }

    public void logError(Throwable exception) {
        getLogger().error("", exception);
    }

    public abstract Logger getLogger();

}
