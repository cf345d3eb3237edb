package com.telbetix.gateway.models.message;

/**
 * REQ a request, RES its response, REF an undelivered notice.
 */
public enum MessageType {
	REQ, RES, REF
}
