/*
 * Builds REF error messages that return an undelivered or failed message to its sender, and sorts
 * messages by payload type. Both builders route to the original sender's inbound key, embed the
 * original as JSON in a MSG payload, set a 30-second TTL and copy any correlation id.
 */
package com.telbetix.gateway.commons.message;

import com.google.gson.Gson;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

public class MessageUtilities {
	
	/**
	 * The caller chooses the sender and the text. For example, an original sent from svcA gives
	 * the routing key svcA.in. originalMessage must not be null, because its sender and
	 * correlation id are read.
	 */
	public static GtwMessage buildErrorMessage(String from, String message, GtwMessage originalMessage) {
		Gson gson = new Gson();
		String undeliveredAsJson = gson.toJson(originalMessage);
		
		GtwMessage errorMessage = new GtwMessage();
		errorMessage.setMessageType(MessageType.REF);
		errorMessage.setRoutingKey(originalMessage.getFrom() + ".in");
		errorMessage.setFrom(from);
		errorMessage.setMessage(message);
		errorMessage.setTimestamp(System.currentTimeMillis());
		errorMessage.setTTL(30000L);

		PayloadObject payload = new PayloadObject();
		payload.setType(PayloadType.MSG);
		payload.setValue(undeliveredAsJson);
		errorMessage.setPayload(payload);
		if (originalMessage.getCorrelationId() != null) errorMessage.setCorrelationId(originalMessage.getCorrelationId());
		
		return errorMessage;
	}
	
	public static GtwMessage buildUndeliverableErrorMessage(GtwMessage undeliveredMessage) {
		Gson gson = new Gson();
		String undeliveredAsJson = gson.toJson(undeliveredMessage);
		
		GtwMessage errorMessage = new GtwMessage();
		errorMessage.setMessageType(MessageType.REF);
		errorMessage.setRoutingKey(undeliveredMessage.getFrom() + ".in");
		// Unlike buildErrorMessage, the sender is always the hub id, and the text names the
		// routing key that could not be reached.
		errorMessage.setFrom(ConfigHelper.CONFIG_UUID_HUB);
		errorMessage.setMessage("Cannot deliver request to " + undeliveredMessage.getRoutingKey());
		errorMessage.setTimestamp(System.currentTimeMillis());
		errorMessage.setTTL(30000L);

		PayloadObject payload = new PayloadObject();
		payload.setType(PayloadType.MSG);
		payload.setValue(undeliveredAsJson);
		errorMessage.setPayload(payload);
		if(undeliveredMessage.getCorrelationId() != null ) errorMessage.setCorrelationId(undeliveredMessage.getCorrelationId());
		
		return errorMessage;
	}

	/**
	 * True only for EVT or NOT payload types; both the payload and its type must be set, because
	 * both are dereferenced.
	 */
	public static boolean isEventOrNoticeMessage(GtwMessage message) {
		return message.getPayload().getType().equals(PayloadType.EVT) || message.getPayload().getType().equals(PayloadType.NOT);
	}

}
