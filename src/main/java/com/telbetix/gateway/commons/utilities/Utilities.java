package com.telbetix.gateway.commons.utilities;

import com.telbetix.gateway.commons.microservice.impl.MicroserviceImpl;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

@ApplicationScoped
public class Utilities {

	@Inject
	Instance<MicroserviceImpl> services;

	/**
	 * The application's microservice: the one MicroserviceImpl subclass it defines, null when
	 * there is none.
	 */
	public MicroserviceImpl selectService() {
		return services.isResolvable() ? services.get() : null;
	}
}
