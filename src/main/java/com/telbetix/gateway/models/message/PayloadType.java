/*
 * The kinds of payload. EVT and NOT mark events and notices.
 */
package com.telbetix.gateway.models.message;

public enum PayloadType {
	MAP, FUN, LOG, MSG, EVT, NOT
}
