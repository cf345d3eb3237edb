/*
 * Works out the time-to-live of outbound A37 events and serialises A37 events and notices to JSON
 * with Gson. calculateTTL starts from the caller's default policy and then lets a policy set on
 * the subscription or on its section override it. The two evtToJson overloads build the same JSON
 * shape, differing only in their header fields.
 */
package com.telbetix.gateway.commons.a37;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telbetix.gateway.models.config.Sez;
import com.telbetix.gateway.models.config.Sub;

import java.util.HashMap;
import java.util.Set;

public class A37Utilities {

	public static final String TTL_PARM_NAME = "EvtTTL";
	public static final String POLICY_PARM_NAME = "EvtPol";
	public static final String FORCED_POLICY = "*FORCED";
	public static final String UNFORCED_POLICY = "*UNFORCED";
	public static final String TTL_POLICY = "*TTL";

	// default TTL for *FORCED policy events = 1 day
	public static final long FORCED_A37_EVT_DEFAULT_TTL = 24 * 60 * 60 * 1000;

	// default TTL for *UNFORCED policy events = 30 seconds
	public static final long UNFORCED_A37_EVT_DEFAULT_TTL = 30 * 1000;

	// default TTL for *TTL policy events = 5 minutes
	public static final long TTL_A37_EVT_DEFAULT_TTL = 5 * 60 * 1000;

	// time-to-live in milliseconds of an outbound event
	public static Long calculateTTL(Sez section, String subId, String defaultPolicy, String defaultTTL) {

		// The default policy gives the starting value in milliseconds: "*TTL" with defaultTTL "60"
		// gives 60000, a non-numeric or null TTL gives 300000, and an unknown or null policy gives
		// 30000.
		Long resultTTL = null;
		// default
		if (FORCED_POLICY.equalsIgnoreCase(defaultPolicy))
			resultTTL = FORCED_A37_EVT_DEFAULT_TTL;
		else if (UNFORCED_POLICY.equalsIgnoreCase(defaultPolicy))
			resultTTL = UNFORCED_A37_EVT_DEFAULT_TTL;
		else if (TTL_POLICY.equalsIgnoreCase(defaultPolicy))
			try {
				// TTL strings are in seconds, so they are multiplied by 1000 to get milliseconds.
				resultTTL = Long.valueOf(defaultTTL) * 1000;
			}
			catch (NumberFormatException exc) {
				resultTTL = TTL_A37_EVT_DEFAULT_TTL; // Default values
			}
		else
			resultTTL = UNFORCED_A37_EVT_DEFAULT_TTL; // Default values

		String scriptDefinedPolicy = null;
		String scriptDefinedTTL = null;

		// GET EVT TTL MODE AND VALUE FROM RESOURCE

		// check for value in the Subscription section
		Sub sub = section.getSubTable().get(subId);
		// subId must be a key in the section's subscription table. A policy on the subscription
		// wins over the section's, and the TTL is read only from the same level as the chosen
		// policy, so a section TTL is ignored once the subscription sets a policy.
		if ((sub.getEvtPol() != null) && (sub.getEvtPol().length() > 0)) {
			scriptDefinedPolicy = sub.getEvtPol();
			if ((sub.getEvtTTL() != null) && (sub.getEvtTTL().length() > 0))
				scriptDefinedTTL = sub.getEvtTTL();
		}
		// if not, check for value in the Device definition
		else if ((section.getEvtPol() != null) && (section.getEvtPol().length() > 0)) {
			scriptDefinedPolicy = section.getEvtPol();
			if ((section.getEvtTTL() != null) && (section.getEvtTTL().length() > 0))
				scriptDefinedTTL = section.getEvtTTL();
		}
		// ok, resource parameters setting is done

		// calculate the final time-to-live
		if (FORCED_POLICY.equalsIgnoreCase(scriptDefinedPolicy))
			resultTTL = FORCED_A37_EVT_DEFAULT_TTL;
		else if (TTL_POLICY.equalsIgnoreCase(scriptDefinedPolicy)) {
			// "*TTL" with no TTL keeps the default-derived value: a "*FORCED" default with a
			// script "*TTL" and no TTL still gives one day.
			if (scriptDefinedTTL != null) {
				try {
					resultTTL = Long.valueOf(scriptDefinedTTL);
					resultTTL = resultTTL * 1000;
				}
				catch (NumberFormatException exc) {
					resultTTL = TTL_A37_EVT_DEFAULT_TTL;
				}
			}
		}
		else if (UNFORCED_POLICY.equalsIgnoreCase(scriptDefinedPolicy)) {
			// use scriptDefined TTL if exists, else the *UNFORCED default
			resultTTL = UNFORCED_A37_EVT_DEFAULT_TTL;
			// For "*UNFORCED", a TTL of "45" gives 45000; with no TTL or a non-numeric one it
			// gives 30000.
			if (scriptDefinedTTL != null)
				try {
					resultTTL = Long.valueOf(scriptDefinedTTL);
					resultTTL = resultTTL * 1000;
				}
				catch (NumberFormatException exc) {
					resultTTL = UNFORCED_A37_EVT_DEFAULT_TTL;
				}
		}
		return resultTTL;
	}

	public static String evtToJson(SPIIoTEvent a37Event) {
		JsonObject jsonObject = new JsonObject();
		// Each data table entry becomes its own one-key object, as in
		// {"dataTable":[{"temp":"21"},{"hum":"40"}]}, in HashMap iteration order rather than
		// insertion order.
		jsonObject.addProperty("subId", a37Event.getSourceSubId());
		jsonObject.addProperty("timestamp", a37Event.getTimestamp());
		jsonObject.addProperty("quality", a37Event.getQuality());
		JsonArray dataArray = new JsonArray();
		HashMap<String, String> dataTable = a37Event.getDataTable();
		Set<String> keys = dataTable.keySet();
		for (String key : keys) {
			JsonObject element = new JsonObject();
			element.addProperty(key, dataTable.get(key));
			dataArray.add(element);
		}
		jsonObject.add("dataTable", dataArray);
		return jsonObject.toString();
	}

	/**
	 * Same shape as the event form, with code and level in place of quality.
	 */
	public static String evtToJson(SPIIoTNotice a37Notice) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("subId", a37Notice.getSourceSubId());
		jsonObject.addProperty("timestamp", a37Notice.getTimestamp());
		jsonObject.addProperty("code", a37Notice.getCode());
		jsonObject.addProperty("level", a37Notice.getLevel());
		JsonArray dataArray = new JsonArray();
		HashMap<String, String> dataTable = a37Notice.getDataTable();
		Set<String> keys = dataTable.keySet();
		for (String key : keys) {
			JsonObject element = new JsonObject();
			element.addProperty(key, dataTable.get(key));
			dataArray.add(element);
		}
		jsonObject.add("dataTable", dataArray);
		return jsonObject.toString();
	}

}
