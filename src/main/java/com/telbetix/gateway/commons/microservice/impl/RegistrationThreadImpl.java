/*
 * Keeps a microservice registered with the dispatcher from one background thread. Each round
 * copies isActive into the definition, calls registerMicroservice, and marks the definition ready
 * or not by the result. After a success it waits 60 seconds before re-registering; after a refusal
 * it waits 5 seconds. setMicroservice must be called before startRegistrationThread, and stopping
 * only clears a flag that the loop reads between rounds.
 */
package com.telbetix.gateway.commons.microservice.impl;

import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;
import com.telbetix.gateway.models.registration.RegistrationThread;

import org.slf4j.Logger;

public class RegistrationThreadImpl implements RegistrationThread {

    protected DispatcherInterface outputDispatcher;
    private GtwMicroserviceInterface microservice;
    /**
     * Volatile so that the loop thread sees the write made by stopRegistrationThread.
     */
    private volatile boolean alive = true;
    /**
     * Delay before the next round. It is overwritten after every register call that returns, so a
     * value from setTimeout lasts for only one wait.
     */
    private long timeout = 5000;
    private Thread registrationThread = null;
    private final Logger LOGGER;

    public RegistrationThreadImpl(DispatcherInterface outputDispatcher, Logger logger) {

        this.outputDispatcher = outputDispatcher;
        this.LOGGER = logger;

        // The thread is created here but started only by startRegistrationThread. A Thread can be
        // started once, so an instance cannot be restarted.
        setThread();

    }

    private void setThread() {
        Runnable run = new Runnable() {

            public void run() {
                // A null dispatcher ends the loop before any registration happens.
                while (alive && outputDispatcher != null) {

                    // Locks the outer instance while registering. The wait below uses the
                    // Runnable's own monitor, so this lock is not held during the wait.
                    synchronized (RegistrationThreadImpl.this) {

                        boolean serviceActive = microservice.isActive();
                        microservice.getMicroserviceDefinition().setActive(serviceActive);

                        try {
                            if (outputDispatcher.registerMicroservice(getMicroservice().getMicroserviceDefinition())) {
                                getMicroservice().getMicroserviceDefinition().setReady(true);
                                timeout = 60000;
                            } else {
                                getMicroservice().getMicroserviceDefinition().setReady(false);
                                timeout = 5000;
                            }

                        } catch (Exception e) {
                            // An exception keeps the previous timeout and ready flag, and the next
                            // round tries again.
                            LOGGER.error("", e);

                        }

                    }
                    try {
                        synchronized (this) {
                            // Waiting specified timeout
                            wait(timeout);

                        }
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the loop continues while alive is
                        // true.
                        LOGGER.error("", e);
                    }
                }
            }
        };

        registrationThread = new Thread(run);
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void stopRegistrationThread() {
        alive = false;
    }

    public void startRegistrationThread() {

        // getMicroservice() must already be set, or this call dereferences null.
        if (getMicroservice().getMicroserviceDefinition() != null)
            registrationThread.start();
        else
            LOGGER.error("Fatal error: cannot start a registration thread with null microserviceDef");
    }

    public void setMicroservice(GtwMicroserviceInterface microservice) {
        this.microservice = microservice;
    }

    public GtwMicroserviceInterface getMicroservice() {
        return microservice;
    }

}
