/*
 * Exposes the entries of a list of java.util.Properties as a MicroProfile ConfigSource. The
 * constructor copies every entry, in list order, into one string map, so a key repeated in a later
 * Properties replaces the earlier value. All the getters read that same map.
 */
package com.telbetix.gateway.commons.microprofile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.microprofile.config.spi.ConfigSource;

/**
 * Un'implementazione di ConfigSource basata su una lista di Properties
 */
public class GtwConfigSource implements ConfigSource{
	
	private Map<String, String> config = new HashMap<>();
	String name;
	
	/**
	 * Costruttore di default
	 */
	public GtwConfigSource() {
	}
	
	/**
	 * Costruttore con parametri
	 * @param name
	 * @param config
	 */
	public GtwConfigSource(String name, List<Properties> config) {
		this.name = name;
		Iterator<Properties> itConfigList = config.iterator();
		while (itConfigList.hasNext()) {
			Properties props = itConfigList.next();
			for (Map.Entry<Object, Object> entry : props.entrySet()) {
				this.config.put(entry.getKey().toString(), entry.getValue().toString());
			}
		}
	}

	@Override
	public Set<String> getPropertyNames() {
		return getProperties().keySet();
	}

	@Override
	public int getOrdinal() {
		// Under the MicroProfile Config defaults this ranks above microprofile-config.properties
		// files (100) but below environment variables (300) and system properties (400).
		return 110;
	}

	@Override
	public Map<String, String> getProperties() {
		return config;
	}

	@Override
	public String getValue(String propertyName) {
		return config.get(propertyName);
	}

	@Override
	public String getName() {
		return name;
	}
}
