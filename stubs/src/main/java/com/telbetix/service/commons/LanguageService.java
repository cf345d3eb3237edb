package com.telbetix.service.commons;

import java.io.Serializable;

/**
 * Stand-in for the outside LanguageService interface, with the one member LanguageImplementation
 * implements.
 */
public interface LanguageService extends Serializable {

	String getTranslation(String key, String defaultValue, Object... params);
}
