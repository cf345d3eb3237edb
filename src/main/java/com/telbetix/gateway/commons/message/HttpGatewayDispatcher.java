/*
 * Sends registration, unregistration and messages to a hub over HTTP with a JAX-RS client, and
 * fetches a microservice definition from the hub by id. Each call builds its endpoint from the hub
 * URL that getUrlHub returns, then the API path, then a fixed suffix. The three POST targets are
 * built once and kept in fields, while the definition lookup builds a new target on every call.
 * The hub URL comes from the selected service's definition or, when there is none, from the
 * properties file named by CONFIG_NAME. Failures are logged and reported as false or null, except
 * in sendMessage, which rethrows them as IOException.
 */
package com.telbetix.gateway.commons.message;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.microservice.impl.CheckFileProperties;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.utilities.Utilities;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class HttpGatewayDispatcher implements DispatcherInterface  {

	private final static Logger LOGGER = LoggerFactory.getLogger(MicroserviceImpl.class);

	/**
	 * Created once in the constructor and shared by every target this class builds.
	 */
	private Client client;

	/**
	 * The three POST targets start null, are built on first use and are then reused across calls.
	 */
	private WebTarget webSendMessageTarget = null;

	private WebTarget webUnregisterServiceTarget = null;

	private WebTarget webRegisterServiceTarget = null;

	/**
	 * Holds the hub URL once it has been read from a microservice definition; an empty value means
	 * it is not resolved yet.
	 */
	private String urlHub = "";

	/**
	 * Sits between the hub URL and each endpoint suffix.
	 */
	private static String apiPath = ConfigHelper.CONFIG_APIPATH;

	@Inject
	Utilities utilities;
	
	@Inject
	@ConfigProperty (name = "CONFIG_NAME")
	String configName;

	@Inject
	CheckFileProperties checkFileProperties;
	
	

	HttpGatewayDispatcher() {
		this.client = ClientBuilder.newClient();
	}

	@Override
	public boolean registerMicroservice(GtwMicroserviceDef microservice) {
		boolean result = false;
		
		try {
			// Rebuilds the target when it was never built or its URI has no host. For example, an
			// empty hub URL gives a relative URI of only apiPath plus "/registerservice", which
			// has no host, so the next call tries again.
			if (webRegisterServiceTarget == null || webRegisterServiceTarget.getUri().getHost() == null) {	    	   
				webRegisterServiceTarget = this.client.target(getUrlHub() + apiPath + "/registerservice");				 		
			}
		} catch (Exception e) {
			// If building fails, the previous target stays; when that is null, the post below
			// throws and the method returns false.
			LOGGER.error("", e);
		}

		
		Response response = null;
		try {
			// Posts the definition as JSON with an explicit UTF-8 charset, and only status 200
			// counts as success, so other 2xx codes return false.
			response = webRegisterServiceTarget.request(MediaType.APPLICATION_JSON)
					.post(Entity.entity(microservice, MediaType.APPLICATION_JSON + "; charset=" + StandardCharsets.UTF_8));
			if (Status.OK.getStatusCode() == response.getStatus()) {
				result = true;
			}
		} catch (Exception e) {
			LOGGER.error("", e );
		} finally {
			// Closing the response releases the connection whether the call succeeded or failed.
			if (response!=null) response.close();
		}
		return result;
	}

	@Override
	public boolean unregisterMicroservice(GtwMicroserviceDef microservice) throws IOException  {
		boolean result = false;

		// check if actual WebTarget has valid endpoint URL
		try {
			// Same lazy rebuild rule as registration, applied to the unregister endpoint.
			if (webUnregisterServiceTarget == null || webUnregisterServiceTarget.getUri().getHost() == null) {	    	   
				webUnregisterServiceTarget = this.client.target(getUrlHub() + apiPath + "/unregisterservice");				 		
			}
		} catch (Exception e) {
			LOGGER.error("", e);
		}

		// send unregister message to the hub
		Response response = null;
		try {
			// Unlike registration, this uses Entity.json, which adds no charset parameter.
			response = webUnregisterServiceTarget.request(MediaType.APPLICATION_JSON)
					.post(Entity.json(microservice));
			if (Status.OK.getStatusCode() == response.getStatus()) {
				result = true;
			}
		} catch (Exception e) {
			LOGGER.error("", e);
		} finally {
			if (response!=null) response.close();
		}
		return result;
	}

	@Override
	public boolean sendMessage(GtwMessage message) throws IOException {
		boolean result = false;

		// check if actual WebTarget has valid endpoint URL
		try {
			if (webSendMessageTarget == null || webSendMessageTarget.getUri().getHost() == null) {
				webSendMessageTarget = this.client.target(getUrlHub() + apiPath + "/sendmessage");
			}
		} catch (Exception e) {
			LOGGER.error("", e);
		}

		
		// send message to hub
		Response response = null;
		try {
			response =  webSendMessageTarget.request(MediaType.APPLICATION_JSON)
					.post(Entity.json(message));		
			if (Status.OK.getStatusCode() == response.getStatus()) {
				result = true;
			}
		} catch (Exception e) {
			// Any failure, including a null target, becomes an IOException with no message or
			// cause, so callers see it as an exception rather than as false.
			throw new IOException(); 
		} finally {
			if (response!=null) response.close();
		}
		return result;
	}
	
	@Override
	public GtwMicroserviceDef getMicroserviceDefinition(String uuid) {
		// A local target, so concurrent calls for different ids each read their own.
		WebTarget webMicDefinitionTarget = null;
		try {
		
				// The uuid is added to the path exactly as given.
				webMicDefinitionTarget = this.client.target(getUrlHub() + apiPath + "/getConfig/" + uuid); 
			
		} catch (Exception e) {
			LOGGER.error("", e);
		}
		
		Response response = null;
		GtwMicroserviceDef definition = null;
		try {
			// Plain GET whose body is read as a string and parsed with Gson; an empty body yields
			// null, and malformed JSON throws and leaves the result null.
			response =  webMicDefinitionTarget.request().get();
			definition = new Gson().fromJson(response.readEntity(String.class), GtwMicroserviceDef.class);
		} catch (Exception e) {
			// on any failure the definition stays null
		} finally {
			if (response!=null) response.close(); 
		}
		
		return definition;
	}

	/**
	 * A cached value is returned first. Otherwise the selected service's definition supplies
	 * gtwMicroservice.hub.URL from its other values, or its own URL when that key is absent, and
	 * the result is cached. With no definition, the value is read from the config file on every
	 * call and is not cached.
	 */
	private String getUrlHub(){
		
		if (urlHub.isEmpty()) {
			if(utilities.selectService().getMicroserviceDefinition() == null) {
				// no microservice definition: read the hub URL from the configuration file
				return (String) checkFileProperties.getProperties(configName).get("gtwMicroservice.hub.URL");
			} else {
				if(utilities.selectService().getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.hub.URL") == null){
					urlHub = utilities.selectService().getMicroserviceDefinition().getUrl();
				} else {
					urlHub = utilities.selectService().getMicroserviceDefinition().getOtherValues().get("gtwMicroservice.hub.URL");
				}
			}
		}
		
		return urlHub;

	}
}
