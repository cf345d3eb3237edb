/*
 * Hands over a microservice, then starts or stops its registration with the HUB on a separate
 * thread.
 */
package com.telbetix.gateway.models.registration;

import com.telbetix.gateway.models.microservice.GtwMicroserviceInterface;

public interface RegistrationThread {

	void setMicroservice(GtwMicroserviceInterface microservice);

	void startRegistrationThread();

	void stopRegistrationThread();
}
