/*
 * A mutable bean that describes one microservice to the HUB. It holds the uuid, the URL the HUB
 * posts events to, a routing key, binding keys and any other values by name. The flags start
 * false. In the tests, ready turns true after registration, and a definition that is not
 * configurated is not registered.
 */
package com.telbetix.gateway.models.microservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A microservice as registered with the HUB, built from the gtwMicroservice.* keys.
 */
public class GtwMicroserviceDef {

	private String uuid;
	private String url;
	private String routingKey;
	/**
	 * Both collections start empty rather than null. The setters store whatever is passed, and the
	 * getters return the live collection.
	 */
	private List<String> bindingKeys = new ArrayList<>();
	/**
	 * Because the live map is returned, putting a value into it changes the definition itself.
	 * HubJobsTest edits the LOGGER definition this way before registering it again.
	 */
	private Map<String, String> otherValues = new HashMap<>();
	private boolean configurated;
	private boolean a37Plugin;
	private boolean a38Plugin;
	private boolean active;
	private boolean ready;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRoutingKey() {
		return routingKey;
	}

	public void setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
	}

	public List<String> getBindingKeys() {
		return bindingKeys;
	}

	public void setBindingKeys(List<String> bindingKeys) {
		this.bindingKeys = bindingKeys;
	}

	public Map<String, String> getOtherValues() {
		return otherValues;
	}

	public void setOtherValues(Map<String, String> otherValues) {
		this.otherValues = otherValues;
	}

	public boolean isConfigurated() {
		return configurated;
	}

	public void setConfigurated(boolean configurated) {
		this.configurated = configurated;
	}

	public boolean isA37Plugin() {
		return a37Plugin;
	}

	public void setA37Plugin(boolean a37Plugin) {
		this.a37Plugin = a37Plugin;
	}

	public boolean isA38Plugin() {
		return a38Plugin;
	}

	public void setA38Plugin(boolean a38Plugin) {
		this.a38Plugin = a38Plugin;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
}
