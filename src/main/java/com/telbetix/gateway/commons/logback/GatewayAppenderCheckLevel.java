/*
 * Holds the debug filter settings that GatewayAppender reads, refreshed every minute by a
 * background thread from the logger microservice's definition fetched through the dispatcher.
 * init(uuid) starts the thread, and destroy clears alive so the loop ends after its current sleep.
 * The polling thread replaces level and logNames while appender threads read them.
 */
package com.telbetix.gateway.commons.logback;

import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class GatewayAppenderCheckLevel {

	@Inject
	protected DispatcherInterface outputDispatcher;

	private static final Logger LOGGER = LoggerFactory.getLogger(GatewayAppenderCheckLevel.class);
	/**
	 * Empty until the first poll, "0" when the logger microservice definition is not found, and
	 * otherwise the value of "gtwMicroservice.level".
	 */
	private String level = "";
	/**
	 * Null until the first successful names poll.
	 */
	private List <String> logNames =  null;
	/**
	 * Names already warned about; it is replaced on each successful names refresh, so warnings
	 * repeat after the next minute.
	 */
	private List <String> loggerNotAble =  new ArrayList<String>();
	private String uuid = "";
	/**
	 * Volatile so the write in destroy is seen by the polling thread.
	 */
	private volatile boolean alive = true;
		
	public void init( String uuid )
	{
		this.uuid = uuid;
		this.alive = true;
		startThread();
	}
	
	public void destroy()
	{
		LOGGER.info("Stop check level thread");
		this.alive = false;
	}

	private void startThread() 
	{
		LOGGER.info("Start check level thread");

		Runnable consumer = new Runnable() 
		{
			@Override
			public void run() 
			{
				while(alive) 
				{
					checkLevel();
					checkLoggerNamesToLog();
					try 
					{
						// An interrupt only cuts the sleep short; the loop keeps running while
						// alive is true.
						Thread.sleep(60000);  // Controllo ogni minuto
					} 
					catch (InterruptedException e) {}
				}
			}

		};

		new Thread(consumer).start();
		
	}
	
	public String getLevel() {
		return this.level;
	}

	public List <String> getNames(){
		return logNames;
	}
	
	public void checkLoggerAble(String name) {
		if(!loggerNotAble.contains(name)) {
			loggerNotAble.add(name);
			LOGGER.warn("ATTENTION!!! Logger: " + name + " not able to log");
		}
	}
	
	private void checkLevel() 
	{
		LOGGER.debug("Controllo level logger microservice " + uuid);

		try {

			GtwMicroserviceDef microservice = outputDispatcher.getMicroserviceDefinition(ConfigHelper.CONFIG_UUID_LOGGER);
			if( microservice != null ) {
				level = microservice.getOtherValues().get("gtwMicroservice.level");
			}
			else level = "0";
		} 
		catch (Exception e) {
			// On failure the error is logged and the previous level is kept.
			LOGGER.error("",e);
		}
	}
	
	private void checkLoggerNamesToLog() 
	{
		LOGGER.debug("Controllo name logger to log " + uuid);

		try {

			GtwMicroserviceDef microservice = outputDispatcher.getMicroserviceDefinition(ConfigHelper.CONFIG_UUID_LOGGER);
			if( microservice != null ) {
				String names = microservice.getOtherValues().get("gtwMicroservice.loggerNamesToLog");
				// Names are split on single spaces, so "a.b c.d" gives ["a.b","c.d"]; an empty
				// string gives an empty list, which makes the appender drop all debug events.
				if( !names.isEmpty() )
					logNames = Arrays.asList(names.split(" "));
				else
					logNames = new ArrayList<String>();
				loggerNotAble = new ArrayList<String>();
			}
		} 
		catch (Exception e) {
			LOGGER.error("",e);
		}
	}
}
