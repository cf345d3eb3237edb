/*
 * When the application scope starts, finds every logback logger that has an appender named
 * "GATEWAY" and asks the CDI bean manager to inject into that existing appender instance. The
 * appender is built by logback rather than by CDI, so its @Inject members are filled only through
 * this step.
 */
package com.telbetix.gateway.commons.logback;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Initialized;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionTarget;
import javax.inject.Inject;

import org.slf4j.LoggerFactory;

/**
 * This class specifically defines what to do on application scope initialize
 */
@ApplicationScoped
@SuppressWarnings("rawtypes")
public class LogbackWeldExtension {
	
	@Inject
    private BeanManager manager;
	
    public void init(@Observes @Initialized(ApplicationScoped.class) Object init) {
    	    	    	    	
    	// The cast requires SLF4J to be bound to logback; any other binding makes it throw
    	// ClassCastException.
    	LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

    	List<Logger> loggers = loggerContext.getLoggerList();
    	for (Logger logger : loggers) {
			// Logback returns null when this logger has no appender of that name, so loggers
			// without it are skipped.
			Appender<ILoggingEvent> appender = logger.getAppender("GATEWAY");
			if (appender!=null) {
				AnnotatedType type = manager.createAnnotatedType(appender.getClass());
		        InjectionTarget target = manager.createInjectionTarget(type);
		        CreationalContext<?> creationalContext = manager.createCreationalContext(null);
		        // Injects into the live appender instance rather than creating a new bean, so
		        // logback keeps using the same object.
		        target.inject(appender, creationalContext);
			}
		}        
    }
}
