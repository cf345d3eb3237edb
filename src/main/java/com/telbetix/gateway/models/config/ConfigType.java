/*
 * The two kinds of configuration that ConfigReaderInterface reads.
 */
package com.telbetix.gateway.models.config;

public enum ConfigType {
	A37, A38
}
