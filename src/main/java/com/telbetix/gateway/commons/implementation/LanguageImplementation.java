/*
 * Builds display text from a fallback string and parameters. It either substitutes positional %N
 * markers or applies format specifiers, and when no fallback exists it echoes the key and its
 * parameters.
 */
package com.telbetix.gateway.commons.implementation;

import com.telbetix.service.commons.LanguageService;

import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class LanguageImplementation implements LanguageService{

	private static final long serialVersionUID = 1L;

	public String getTranslation(String key, String defaultValue, Object... params) {
		StringBuilder b = new StringBuilder();
		String value = defaultValue;
		if (value != null){
			// Trasfrmo la stringa
			if (params!= null && params.length > 0){
				// If any percent-digit marker exists, each %i becomes params[i], so "Hi %0, %1"
				// with ("a","b") gives "Hi a, b". Otherwise String.format applies.
				if (Pattern.compile("%\\d").matcher(value).find()){
					for (int i=0; i<params.length; i++){
						value = value.replace("%"+i, ""+params[i]);
					}
				} else {
					value = String.format(value, params);
				}
			}
			b.append(value);
		} else {
			b.append(key);
			if (params!= null && params.length > 0){
				b.append(" with params: ");
				for (Object arg : params) {
					b.append(arg).append(" ");
				}
			}
		}
		return b.toString().trim();
	}


}
