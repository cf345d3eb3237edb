/*
 * Forwards Logback events as LOG messages through the dispatcher to the logger microservice's
 * ".in" routing key. On first append, init resolves the dispatcher, the level checker and the
 * utilities through CDI. Each event takes its sender id from the currently selected microservice.
 * Debug events are filtered by the checker's level and logger-name prefixes, and each payload gets
 * a three-letter level tag. The shared fields service and uuid are overwritten by every append
 * call, and any message the dispatcher does not take is printed to standard output.
 */
package com.telbetix.gateway.commons.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;
import com.telbetix.gateway.commons.utilities.Utilities;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;

import java.util.Iterator;
import java.util.List;

import javax.enterprise.inject.spi.CDI;

public class GatewayAppender extends AppenderBase<ILoggingEvent> {

	/**
	 * These four collaborators are looked up through CDI.current() in init and in append, not
	 * injected.
	 */
	protected DispatcherInterface eventDispatcher;
	protected GatewayAppenderCheckLevel checkLevel;
	protected Utilities utilities;
	protected MicroserviceImpl service;
	
	/**
	 * Sender id for the current event, reassigned on each append; it stays empty until a service
	 * is first found.
	 */
	private String uuid = "";
	
	/**
	 * Set once init has resolved the three beans, so later calls return at once.
	 */
	boolean initialized = false;
	
	public void init()
	{
		if (!initialized) 
		{
			eventDispatcher = CDI.current().select(DispatcherInterface.class).get();
			checkLevel = CDI.current().select(GatewayAppenderCheckLevel.class).get();
			utilities = CDI.current().select(Utilities.class).get();			
			initialized=true;
		}
	}
	
	@Override
	protected void append(ILoggingEvent event) 
	{	
		init();
		// With no service selected, the message goes to standard output prefixed by the uuid left
		// from the previous event.
		service = utilities.selectService();
		if(service == null)
		{
			sysOut("Service not found");
			sysOut(event.getFormattedMessage());
			return;
		}
		uuid = service.getMicroserviceDefinition().getUuid();
		// Events from this one logger get a separate sender id: uuid "abc" becomes "abc_EVT".
		if(event.getLoggerName().equals("com.telbetix.gateway.a37.dispatcher.service.A37DispatcherEventService")) 
		{
			uuid+="_EVT";
		}
		// Levels other than these four, such as TRACE, match no case and are dropped.
		switch (event.getLevel().toInt()) 
		{
		case Level.DEBUG_INT:
			
			// A remote level of "0" switches off all debug output.
			if( checkLevel.getLevel().equals("0") )
			{
				return;
			}
			// Debug passes only when the logger name starts with one of these prefixes; with
			// prefix "com.telbetix.gateway", logger "com.telbetix.gateway.x" passes. An empty list
			// drops all debug events.
			List<String> names = checkLevel.getNames();
			if(names.size() > 0)
			{
				boolean log = false;
				Iterator<String> i = names.iterator();
				while (i.hasNext()) 
				{
					String s = i.next();
					if( event.getLoggerName().startsWith(s) )
					{
						log = true;
						break;
					}
				}
				if( !log )
				{
					// Rejected logger names are reported to the checker, which warns once per name
					// until its next refresh.
					checkLevel.checkLoggerAble(event.getLoggerName());
					return;
				}
				else
				{
					// The trimmed marker name makes the log method send a second copy from
					// uuid+marker.
					if (event.getMarker() == null)
						logDebug(event.getFormattedMessage(), "");
					else
						logDebug(event.getFormattedMessage(), event.getMarker().getName().trim());
				}
			}
			else 
			{
				checkLevel.checkLoggerAble(event.getLoggerName());
				return;
			}
			break;
			
		case Level.INFO_INT:

			if (event.getMarker() == null)
				logInfo(event.getFormattedMessage(), "");
			else
				logInfo(event.getFormattedMessage(), event.getMarker().getName().trim());
			break;
			
		case Level.WARN_INT:

			if (event.getMarker() == null)			
				logWarn(event.getFormattedMessage(), "");
			else
				logWarn(event.getFormattedMessage(), event.getMarker().getName().trim());
			break;
			
		case Level.ERROR_INT:
			
			// The text and the throwable go out as separate ERR messages, and empty text is
			// skipped.
			if (!event.getFormattedMessage().isEmpty())
				logError(event.getFormattedMessage());
				
			if (event.getThrowableProxy() != null) 
			{
				// The cast to the concrete proxy gives access to the original Throwable.
				ThrowableProxy throwable = (ThrowableProxy) event.getThrowableProxy();
				logError(throwable.getThrowable());
			}
			break;
		}

		return;
	}
		

	/**
	 * Sends "INF"+message from uuid, and with a non-empty marker sends a copy from uuid+marker:
	 * uuid "abc" with marker "AUD" sends from "abc" and then "abcAUD". logDebug and logWarn follow
	 * the same steps with the tags "DBG" and "WAR".
	 */
	private void logInfo(String message, String marker)
	{
		
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey(ConfigHelper.CONFIG_UUID_LOGGER + ".in");
		
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("INF" + message.toString());
		logMessage.setPayload(payloadObj);

		sendMessage(logMessage, uuid);
		
		if( !marker.isEmpty() ) {
			logMessage = new GtwMessage();
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey(ConfigHelper.CONFIG_UUID_LOGGER + ".in");
			
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("INF" + message.toString());
			logMessage.setPayload(payloadObj);

			sendMessage(logMessage, uuid+marker);
		}
	}

	private void logDebug(String message, String marker)
	{
		
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey(ConfigHelper.CONFIG_UUID_LOGGER + ".in");
		
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("DBG" + message.toString());
		logMessage.setPayload(payloadObj);

		sendMessage(logMessage, uuid);

		if( !marker.isEmpty() ) {
			logMessage = new GtwMessage();
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey(ConfigHelper.CONFIG_UUID_LOGGER + ".in");
			
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("DBG" + message.toString());
			logMessage.setPayload(payloadObj);

			sendMessage(logMessage, uuid+marker);
		}
	}

	private void logWarn(String message, String marker)
	{
		
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey(ConfigHelper.CONFIG_UUID_LOGGER + ".in");
		
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("WAR" + message.toString());
		logMessage.setPayload(payloadObj);

		sendMessage(logMessage, uuid);
		
		if( !marker.isEmpty() ) {
			logMessage = new GtwMessage();
			logMessage.setFrom(uuid + marker);
			logMessage.setRoutingKey(ConfigHelper.CONFIG_UUID_LOGGER + ".in");
			
			payloadObj = new PayloadObject();
			payloadObj.setType(PayloadType.LOG);
			payloadObj.setValue("WAR" + message.toString());
			logMessage.setPayload(payloadObj);

			sendMessage(logMessage, uuid+marker);
		}
	}

	/**
	 * Error messages get no marker copy; only the uuid sender is used.
	 */
	private void logError(String message)
	{
		
		GtwMessage logMessage = new GtwMessage();
		logMessage.setFrom(uuid);
		logMessage.setRoutingKey(ConfigHelper.CONFIG_UUID_LOGGER + ".in");
		
		PayloadObject payloadObj = new PayloadObject();
		payloadObj.setType(PayloadType.LOG);
		payloadObj.setValue("ERR" + message.toString());
		logMessage.setPayload(payloadObj);
		
		sendMessage(logMessage, uuid);

	}

	/**
	 * Expands a throwable into separate ERR messages: its toString, its cause and its message,
	 * then one "Class (method: line)" line per stack frame. The lock on this appender keeps one
	 * throwable's lines contiguous with respect to other callers holding the same lock.
	 */
	private void logError(Throwable exception)
	{
		try
		{
			synchronized (this)
			{
				logError(exception.toString());
				logError("Cause: " + exception.getCause());
				logError("Message: " + exception.getMessage());
				StackTraceElement[] stack = exception.getStackTrace();
				for (int i = 0; i <= stack.length - 1; i++)
				{
					logError(stack[i].getClassName() + " (" + stack[i].getMethodName() + ": " + stack[i].getLineNumber() + ")");
				}
			}
		}
		catch (Exception e)
		{
			// errors while logging are ignored
		}
	}
	
	/**
	 * Sets the timestamp to now and the TTL to 1000 only when they are unset. It returns true only
	 * when the dispatcher accepts the message, and both a false result and an exception lead to
	 * the undelivered-message handling.
	 */
	private boolean sendMessage(GtwMessage logMessage, String microserviceUUID) 
	{
		
		boolean log = false;

		if (logMessage.getTimestamp() == null) logMessage.setTimestamp(System.currentTimeMillis());
		if (logMessage.getTTL() == null) logMessage.setTTL(1000L);
		
		try
		{
			log = eventDispatcher.sendMessage(logMessage);
			if( !log )
				manageUndeliveredMessage(logMessage, microserviceUUID);
		}
		catch (Exception e)
		{
			manageUndeliveredMessage(logMessage, microserviceUUID);
			log = false;
		}

		return log;
	}

	/**
	 * Prefixes the current uuid so console lines can be traced to their sender.
	 */
	private void sysOut(String message) 
	{
		System.out.println(uuid + " " + message);
		
	}
	
	/**
	 * LOG payloads are printed with their first three characters, the level tag, removed rather
	 * than sent again. Other payload types are reported through logInfo.
	 */
	private void manageUndeliveredMessage(GtwMessage undeliveredMessage, String microserviceUUID)
	{
		if (undeliveredMessage.getPayload().getType().equals(PayloadType.LOG))
		{
			sysOut("Undelivered message" + " from " + undeliveredMessage.getFrom() + " with routingKey " 
						+ undeliveredMessage.getRoutingKey() + " *** Original message: " + undeliveredMessage.getPayload().getValue().substring(3));
		}
		else
		{
			logInfo("Undelivered message" + " from " + undeliveredMessage.getFrom() + " with routingKey " + undeliveredMessage.getRoutingKey(), "");
		}
	}
}
