package com.telbetix.gateway.commons.microservice.impl;

import com.telbetix.gateway.commons.config.ConfigHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class CheckFileProperties {

	/**
	 * The properties of the named file in the configuration folder; empty when it can't be read.
	 */
	public Properties getProperties(String name) {
		Properties props = new Properties();
		try (InputStream input = new FileInputStream(ConfigHelper.CONFIG_BASEPATH + name + ConfigHelper.CONFIGFILE_EXTENSION)) {
			props.load(input);
		} catch (IOException e) {
			// no file: no properties
		}
		return props;
	}
}
