/*
 * Reads the project version from the build.properties resource on the current thread's context
 * class loader, returning the "project.version" value or a marker on failure.
 */
package com.telbetix.gateway.commons.version;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectVersionHelper {
	private static final String PROPERTIES = "build.properties";
	private static final Logger LOGGER = LoggerFactory.getLogger(ProjectVersionHelper.class);

	public String getProjectVersion() {
		Properties props = new Properties();

		InputStream propsIs = Thread.currentThread().getContextClassLoader().getResourceAsStream(PROPERTIES);

		try (propsIs) {
			// Turning a missing resource into an IOException sends it to the same catch as a read
			// failure.
			if (propsIs == null) throw new FileNotFoundException(PROPERTIES);
			props.load(propsIs);
			// Yields null when the key is absent.
			return (String) props.get("project.version");
		} catch (IOException e) {
			LOGGER.error("", e);
			// A missing file or a read failure returns this marker instead of the IOException.
			return "ERROR";
		}
	}

}
