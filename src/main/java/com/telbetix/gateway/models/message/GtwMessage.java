/*
 * A mutable bean with no validation or defaults, so any unset field stays null, including the
 * boxed timestamp and TTL.
 */
package com.telbetix.gateway.models.message;

/**
 * A message exchanged through the HUB. Sent as JSON, so field names match the bean properties.
 */
public class GtwMessage {

	/**
	 * The sender's name. Error messages go back to this name plus ".in", so a message from A gets
	 * errors on A.in.
	 */
	private String from;
	/**
	 * The destination key, such as TEST.in. A microservice receives messages whose key is among
	 * its binding keys.
	 */
	private String routingKey;
	private MessageType messageType;
	/**
	 * This id is copied onto replies and error messages so that a requester can match them to its
	 * request.
	 */
	private String correlationId;
	private String message;
	private Long timestamp;
	/**
	 * The field name is in capitals, so the JSON key is TTL. Undeliverable notices carry 30000.
	 */
	private Long TTL;
	private PayloadObject payload;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getRoutingKey() {
		return routingKey;
	}

	public void setRoutingKey(String routingKey) {
		this.routingKey = routingKey;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public Long getTTL() {
		return TTL;
	}

	public void setTTL(Long TTL) {
		this.TTL = TTL;
	}

	public PayloadObject getPayload() {
		return payload;
	}

	public void setPayload(PayloadObject payload) {
		this.payload = payload;
	}
}
