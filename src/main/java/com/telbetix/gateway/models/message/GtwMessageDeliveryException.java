/*
 * A checked exception that adds nothing to Exception; only its type carries meaning.
 */
package com.telbetix.gateway.models.message;

public class GtwMessageDeliveryException extends Exception {

	private static final long serialVersionUID = 1L;
}
