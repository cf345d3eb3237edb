/*
 * A checked failure from a request handler. The A37 dispatcher retries the message when it is
 * thrown.
 */
package com.telbetix.gateway.models.microservice;

public class InvokeException extends Exception {

	private static final long serialVersionUID = 1L;
}
