/*
 * Converts feedback (FBK), table and HTM data between the TelbeTix model objects and Gson JSON,
 * and renders table, feedback, tree and HTM data as XML strings. The JSON methods only map fields.
 * The XML methods build the same Service header from a FUN with its input text stripped, then
 * append messages and content, escaping attribute text with escapeXml and CDATA text with
 * escapeCData. Table XML instead goes through a Velocity template, which is built on first use and
 * cached in the instance. No call order is required between methods.
 */
package com.telbetix.gateway.commons.transformer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.smea.loocup.connector.reader.Action;
import it.smea.loocup.connector.reader.TelbeTixMessage;
import it.smea.setup.TelbetixVariables;
import it.smea.transformer.fbk.FBKData;
import it.smea.transformer.htm.TelbetixHtm;
import it.smea.transformer.htm.TelbetixHtmImpl;
import it.smea.transformer.smeupobj.TelbetixObject;
import it.smea.transformer.table.Cell;
import it.smea.transformer.table.Column;
import it.smea.transformer.table.Row;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.table.TelbetixTableImpl;
import it.smea.transformer.table.TelbetixTableVelocityContext;
import it.smea.transformer.tree.TelbetixTreeNode;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Converts FBK, table, tree and HTM data between the TelbeTix model classes and JSON, and renders
 * them as XML.
 */
public class DataTransformer {

	/**
	 * Null until the first TelbetixTableToXml call; getTemplate then fills it, and this instance
	 * reuses it afterwards.
	 */
	private Template template = null;
	/**
	 * Written into the encoding attribute of the XML declaration by FBKToXml, TelbetixTreeToXML
	 * and HtmToXml; the returned Java strings themselves are not re-encoded.
	 */
	public String ENCODING = "ISO-8859-1";

	/**
	 * Each top-level key is added only when its source is non-null: no "fun" for a null FUN, and
	 * no "messages" or "actions" for a null list. An empty list still yields an empty array.
	 */
	public JsonObject FBKToJson(FBKData fbkData) {

		JsonObject jsonResp = new JsonObject();

		if (fbkData.getFun() != null) {
			jsonResp.addProperty("fun", fbkData.getFun().toString());
		}

		JsonArray jMessages = new JsonArray();
		if (fbkData.getMessages() != null) {

			Iterator<TelbeTixMessage> messagesIterator = fbkData.getMessages().iterator();
			while (messagesIterator.hasNext()) {
				TelbeTixMessage message = messagesIterator.next();
				JsonObject jMessage = new JsonObject();
				jMessage.addProperty("gravity", message.getGravity().toString());
				jMessage.addProperty("text", message.getMessage());
				jMessage.addProperty("fullText", message.getFullMessage());
				jMessage.addProperty("level", message.getLivello());
				jMessage.addProperty("type", message.getTipo());
				jMessage.addProperty("mode", message.getMode().toString());
				jMessages.add(jMessage);
			}
			jsonResp.add("messages", jMessages);

		}

		if (fbkData.getActions() != null) {
			JsonArray jActions = new JsonArray();

			Iterator<Action> actionsIterator = fbkData.getActions().iterator();
			while (actionsIterator.hasNext()) {
				Action action = actionsIterator.next();
				JsonObject jAction = new JsonObject();
				jAction.addProperty("exec", action.getExec());
				jAction.addProperty("type", action.getType());

				jActions.add(jAction);
			}
			jsonResp.add("actions", jActions);
		}

		return jsonResp;
	}

	/**
	 * Reverse of FBKToJson. Each message object must carry level, type, text and fullText, or
	 * get(...) returns null and the getAs call throws. Mode and gravity are not read; every
	 * message is reset to TN and INFO, so those two values do not survive a round trip.
	 */
	public FBKData JsonToFBK(JsonObject jsonData) {

		FUNParser funParser = new FUNParser();

		FBKData fbk = new FBKData();

		FUN fun = null;
		if (jsonData.get("fun") != null) {
			fun = funParser.parse(jsonData.get("fun").getAsString());
			fbk.setFun(fun);
		}

		List<TelbeTixMessage> messages = new ArrayList<TelbeTixMessage>();

		// Gson returns null when the key is absent, which skips the block and leaves the FBK's
		// messages unset.
		JsonArray array = jsonData.getAsJsonArray("messages");
		if (array != null) {

			Iterator<JsonElement> messagesIterator = array.iterator();
			while (messagesIterator.hasNext()) {
				JsonElement element = messagesIterator.next();
				JsonObject object = (JsonObject) element;

				TelbeTixMessage message = new TelbeTixMessage(object.get("level").getAsInt(), object.get("type").getAsString(),
						object.get("text").getAsString(), object.get("fullText").getAsString());

				message.setMode(TelbeTixMessage.Mode.TN);
				message.setGravity(TelbeTixMessage.Gravity.INFO);

				messages.add(message);
			}
			fbk.setMessages(messages);
		}

		List<Action> actions = new ArrayList<Action>();
		array = jsonData.getAsJsonArray("actions");
		if (array != null) {

			Iterator<JsonElement> messagesIterator = array.iterator();
			while (messagesIterator.hasNext()) {
				JsonElement element = messagesIterator.next();
				JsonObject object = (JsonObject) element;

				Action action = new Action();
				action.setExec(object.get("exec").getAsString());
				action.setType(object.get("type").getAsString());

				actions.add(action);
			}
			fbk.setActions(actions);
		}

		return fbk;
	}

	/**
	 * With internal false, each column has only name and title, and each cell only a mapped value.
	 * With internal true, columns also get obj, size and visible, and cells also get text. Cells
	 * are matched to columns by position: the i-th entry of a row belongs to the i-th column.
	 */
	public JsonObject TelbetixTableToJson(TelbetixTable table, boolean internal) {

		JsonObject jsonResp = new JsonObject();

		if (table.getFun() != null) {
			jsonResp.addProperty("fun", table.getFun().toString());
		}

		JsonArray jColumns = new JsonArray();

		Iterator<Column> iterCol = table.getColumns().iterator();
		Map<Integer, Column> columnMap = new HashMap<Integer, Column>();

		int i = 0;
		while (iterCol.hasNext()) {
			Column col = iterCol.next();
			JsonObject jColumn = new JsonObject();
			jColumn.addProperty("name", col.getCode());
			jColumn.addProperty("title", col.getText());

			String type = "";
			String parameter = "";
			// Ogg is split after its first two characters; for example "CNCOL" gives t "CN" and p
			// "COL". An empty Ogg gives empty t and p.
			if (!col.getOgg().isEmpty()) {
				type = col.getOgg().substring(0, 2);
				parameter = col.getOgg().substring(2);
			}

			if (internal) {
				JsonObject object = new JsonObject();
				object.addProperty("t", type);
				object.addProperty("p", parameter);

				jColumn.add("obj", object);

				jColumn.addProperty("size", col.getLun());

				// Only IO "H" marks a hidden column. JsonToTelbetixTable maps visible false back
				// to "H" and anything else to "O", so other IO codes become "O".
				if (col.getIO().equals("H")) {
					jColumn.addProperty("visible", false);
				} else {
					jColumn.addProperty("visible", true);
				}
			}

			jColumns.add(jColumn);

			columnMap.put(i, col);
			i++;
		}

		jsonResp.add("columns", jColumns);

		JsonArray jRows = new JsonArray();
		Iterator<Row> iterRow = table.getRows().iterator();

		while (iterRow.hasNext()) {
			Row r = iterRow.next();

			JsonObject jRow = new JsonObject();

			JsonObject jCells = new JsonObject();
			// Depends on the Row's entry order matching the column order. Entries beyond the
			// column count find no column and are dropped.
			Iterator<Map.Entry<String, Cell>> iter = r.entrySet().iterator();

			i = 0;
			while (iter.hasNext()) {
				Map.Entry<String, Cell> entry = iter.next();
				Column col = columnMap.get(i);

				JsonObject jCell = new JsonObject();
				// In external mode valueTransformer maps two specific codes to "false" and "true".
				// In internal mode it leaves the value unchanged, so text always equals value.
				jCell.addProperty("value", valueTransformer(entry.getValue().getTelbetixObject().getCodice(), internal));
				if (internal) {
					jCell.addProperty("text", valueTransformer(entry.getValue().getTelbetixObject().getCodice(), internal));
				}

				if (col != null) {
					jCells.add(col.getCode(), jCell);
				}

				i++;
			}

			jRow.add("cells", jCells);

			jRows.add(jRow);
		}

		jsonResp.add("rows", jRows);

		return jsonResp;
	}

	/**
	 * Used to convert json to TelbetixTable.
	 * 
	 * @param jsonData JsonObject Object to be converted;
	 * 
	 * @return TelbetixTable TelbetixTable received from the input conversion;
	 */
	public TelbetixTable JsonToTelbetixTable(JsonObject jsonData) {

		// Columns need name and title. They are stored in the columns map keyed by code, so a
		// repeated name replaces the earlier column.
		FUNParser funParser = new FUNParser();

		TelbetixTable table = new TelbetixTableImpl();

		FUN fun = null;
		if (jsonData.get("fun") != null) {
			fun = funParser.parse(jsonData.get("fun").getAsString());
			table.setFun(fun);
		}

		Column column = null;
		JsonArray columns = jsonData.getAsJsonArray("columns");
		if (columns != null) {
			for (JsonElement element : columns) {
				JsonObject object = (JsonObject) element;

				column = new Column();
				column.setCode(object.get("name").getAsString());
				column.setText(object.get("title").getAsString());

//TODO gestire Column in modo da poterlo valorizzare in maniera corretta
				column.setTip("");
				// size, visible and obj come only from the internal export; without them the column
				// gets an empty size, IO "O" and an empty Ogg.
				column.setLun(object.get("size") != null ? object.get("size").getAsString() : "");
				if (object.get("visible") == null || object.get("visible").getAsBoolean()) {
					column.setIO("O");
				} else {
					column.setIO("H");
				}
				column.setDpy("");
				column.setFill("");
				column.setAut("");
				
				JsonObject jsonObject = (JsonObject) object.get("obj");
				// Rebuilds Ogg as t followed by p, the inverse of the split in
				// TelbetixTableToJson.
				column.setOgg(jsonObject != null ? jsonObject.get("t").getAsString() + jsonObject.get("p").getAsString() : "");
				
				table.getColumnsMap().put(column.getCode(), column);
			}

		}

		Map<String, TelbetixObject> row = null;
		// Existing rows are cleared first, so the result holds only the rows from this JSON.
		table.getRows().clear();
		
		JsonArray rows = jsonData.getAsJsonArray("rows");
		if (rows != null) {

			for (JsonElement element : rows) {
				JsonObject object = (JsonObject) element;

				JsonObject cells = (JsonObject) object.get("cells");

				int i = 0;

				row = new LinkedHashMap<String, TelbetixObject>();

				Set<Map.Entry<String, JsonElement>> elementMap = cells.entrySet();

				// The JSON key of each cell is ignored. The i-th cell goes to the code of the i-th
				// column, so cells must appear in column order and be no more than the columns.
				// Only value is read, and the "true"/"false" produced by external export is not
				// mapped back to the original codes.
				for (Map.Entry<String, JsonElement> elementChild : elementMap) {

					JsonObject elemetCell = (JsonObject) elementChild.getValue();

					row.put(table.getColumn(i).getCode(),
							new TelbetixObject(";;" + elemetCell.get("value").getAsString()));

					i++;
				}

				table.getRows().add(new Row(row));
			}
		}
		return table;
	}
	
	/**
	 * Used to convert json to TelbetixHtm.
	 * 
	 * @param jsonData JsonObject Object to be converted;
	 * 
	 * @return TelbetixHtm TelbetixHtm received from the input conversion;
	 */
	public TelbetixHtm JsonToHtm(JsonObject jsonData) {
		// Nothing is extracted from the JSON. Its whole serialized text becomes the HTM data.
		TelbetixHtm htm = new TelbetixHtmImpl();
		htm.setData(jsonData.toString());
		return htm;
	}

	public String TelbetixTableToXml(TelbetixTable table, FUN fun) {
		String xml = "";

		TelbetixTableVelocityContext context = TelbetixTableVelocityContext.createTelbetixTableVelocityContext(table);
		StringWriter writer = new StringWriter();

		// String.replace removes every occurrence of the input text from the FUN's string form,
		// including any occurrence outside the input part. The same stripping is repeated in the
		// other three XML methods.
		String funNoInput = fun.toString().replace(fun.getInput(), "");
		context.put("fun", funNoInput);
		context.put("programma", fun.getProgramma());

		// Uses the cached template; the table itself reaches the template through the context
		// created from it.
		getTemplate().merge(context, writer);
		xml = writer.toString();

		return xml;
	}

	/**
	 * Unlike FBKToJson, this requires a non-null message list, and actions are not written. The
	 * Messaggi element is written even when the list is empty.
	 */
	public String FBKToXml(FBKData fbk, FUN fun) {

		String funNoInput = fun.toString().replace(fun.getInput(), "");

		// Funzione and Servizio pass through escapeXml, so quotes or ampersands in the FUN cannot
		// break the attribute.
		String xml = "<?xml version=" + "\"" + "1.0" + "\"" + " encoding=" + "\"" + ENCODING + "\"" + "?>\n"
				+ "<UiTelbetix Testo=\"\">" + "\n" + "<Service Titolo1=\"\" Titolo2=\"\" Funzione=\"" + escapeXml(funNoInput) + "\""
				+ " Servizio=\"" + escapeXml(fun.getProgramma()) + "\" TSep=\".\" DSep=\",\"" + "/>" + "\n" + "<Messaggi>" + "\n";

		Iterator<TelbeTixMessage> it1 = fbk.getMessages().iterator();

		while (it1.hasNext()) {
			TelbeTixMessage message = it1.next();
			xml = xml + "<Messaggio Testo=\"" + escapeXml(message.getMessage()) + "\" TestoCompleto=\"" + escapeXml(message.getFullMessage())
					+ "\"" + " Livello=\"" + message.getLivello() + "\" Tipo=\"" + escapeXml(message.getTipo()) + "\" Gravity=\""
					+ message.getGravity() + "\"" + " Mode=" + "\"" + message.getMode() + "\"" + "/>\n";
		}

		xml = xml + "</Messaggi>" + "\n";

		xml = xml + "</UiTelbetix>" + "\n";

		return xml;
	}

	/**
	 * Output order is the Service header, one nested Oggetto per descendant of the root, a
	 * Variables block, and Messaggi only when the message list is non-null. The root node itself
	 * is not written.
	 */
	public String TelbetixTreeToXML(TelbetixTreeNode tree, FUN fun) {
		String funNoInput = fun.toString().replace(fun.getInput(), "");
		
		String xml = "<?xml version=" + "\"" + "1.0" + "\"" + " encoding=" + "\"" + ENCODING + "\"" + "?>\n";
		xml = xml + "<Base Testo=\"  - \""
				+ "> " + "\n";
		xml = xml + "<Service Titolo1=\"\" Titolo2=\"\" Funzione=\"" + escapeXml(funNoInput) + "\""
				+ " Servizio=\"" + escapeXml(fun.getProgramma()) + "\" TSep=\".\" DSep=\",\"" + "/>" + "\n";



		xml = xml + readTree(tree, "");

		TelbetixVariables variables = tree.getVariables();
		// A missing variables object is replaced by a new one, so the Variables element is still
		// emitted.
		if (variables == null) {
			variables = new TelbetixVariables();
		}
		Iterator<String> comIterator = variables.getComExpressions().iterator();
		Iterator<String> secIterator = variables.getSecExpressions().iterator();
		Iterator<String> looIterator = variables.getLooExpressions().iterator();
		Iterator<String> schIterator = variables.getSchExpressions().iterator();
		Iterator<String> sscIterator = variables.getSscExpressions().iterator();

		// Groups are written in the order Com, Loo, Sch, Ssc, Sec, which differs from the order
		// the iterators were created.
		xml = xml + "<Variables> " + "\n";
		while (comIterator.hasNext()) {
			String s = comIterator.next();
			xml = xml + "<SetVar Com.Var=\"" + escapeXml(s) + "\"/>" + "\n";
		}
		while (looIterator.hasNext()) {
			String s = looIterator.next();
			xml = xml + "<SetVar Loo.Var=\"" + escapeXml(s) + "\"/>" + "\n";
		}
		while (schIterator.hasNext()) {
			String s = schIterator.next();
			xml = xml + "<SetVar Sch.Var=\"" + escapeXml(s) + "\"/>" + "\n";
		}
		while (sscIterator.hasNext()) {
			String s = sscIterator.next();
			xml = xml + "<SetVar Ssc.Var=\"" + escapeXml(s) + "\"/>" + "\n";
		}
		while (secIterator.hasNext()) {
			String s = secIterator.next();
			xml = xml + "<SetVar Sec.Var=\"" + escapeXml(s) + "\"/>" + "\n";
		}
		xml = xml + "</Variables> " + "\n";

		if (tree.getMessages() != null) {
			xml = xml + "<Messaggi>" + "\n";
			Iterator<TelbeTixMessage> it1 = tree.getMessages().iterator();

			while (it1.hasNext()) {
				TelbeTixMessage message = it1.next();
				xml = xml + "<Messaggio Testo=\"" + escapeXml(message.getMessage()) + "\" TestoCompleto=\"" + escapeXml(message.getFullMessage())
						+ "\"" + " Livello=\"" + message.getLivello() + "\" Tipo=\"" + escapeXml(message.getTipo()) + "\" Gravity=\""
						+ message.getGravity() + "\"" + " Mode=" + "\"" + message.getMode() + "\"" + "/>\n";
			}
			xml = xml + "</Messaggi>" + "\n";
		}
		xml = xml + "</Base>";

		return xml;
	}

	public String HtmToXml(TelbetixHtm html, FUN fun) {
		String xml = "<?xml version=" + "\"" + "1.0" + "\"" + " encoding=" + "\"" + ENCODING + "\"" + "?>\n";
		xml = xml + "<UiTelbetix Testo=\"\">" + "\n";
		String funNoInput = fun.toString().replace(fun.getInput(), "");
		xml = xml + "<Service Titolo1=\"\" Titolo2=\"\" Funzione=\"" + escapeXml(funNoInput) + "\""
				+ " Servizio=\"" + escapeXml(fun.getProgramma()) + "\" TSep=\".\" DSep=\",\"" + "/>" + "\n";
		if (html.getMessages() != null) {
			xml = xml + "<Messaggi>" + "\n";
			Iterator<TelbeTixMessage> it1 = html.getMessages().iterator();

			while (it1.hasNext()) {
				TelbeTixMessage message = it1.next();
				xml = xml + "<Messaggio Testo=\"" + escapeXml(message.getMessage()) + "\" TestoCompleto=\"" + escapeXml(message.getFullMessage())
						+ "\"" + " Livello=\"" + message.getLivello() + "\" Tipo=\"" + escapeXml(message.getTipo()) + "\" Gravity=\""
						+ message.getGravity() + "\"" + " Mode=" + "\"" + message.getMode() + "\"" + "/>\n";
			}
			xml = xml + "</Messaggi>" + "\n";
		}
		// Extra is written only when extra data exists. Contenuto is always written; a null data
		// value becomes the text "null" through String.valueOf.
		if(html.getExtraData() != null) {
			xml = xml +"<Extra><![CDATA[";
			xml = xml + escapeCData(html.getExtraData());
			xml = xml +"]]></Extra>\n";
		}

		xml = xml +"<Contenuto><![CDATA[";
		xml = xml + escapeCData(html.getData());
		xml = xml +"]]></Contenuto>\n";

		xml = xml + "</UiTelbetix>";

		return xml;
	}

	/**
	 * Lazily builds a Velocity engine that loads resources from the classpath and logs through
	 * Log4J, then loads xmlDefaultGrid.vm as UTF8 and caches it in template.
	 */
	private Template getTemplate() {
		if (template == null) {
			VelocityEngine ve = new VelocityEngine();
			ve.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
			ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
			ve.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());

			ve.init();

			template = ve.getTemplate("/xmlDefaultGrid.vm", "UTF8");
		}
		return template;
	}

	/**
	 * Walks depth first in pre-order. readTree calls writeNode for each child, and writeNode calls
	 * readTree for that child's children. The growing XML string is threaded through as the
	 * accumulator and returned.
	 */
	private String readTree(TelbetixTreeNode tree, String xml) {

		for (int i = 0; i < tree.getChildren().size(); i++) {
			xml = writeNode((TelbetixTreeNode) tree.getChildren().get(i), xml);
		}

		return xml;
	}

	private String writeNode(TelbetixTreeNode node, String xml) {

		String tipo = escapeXml(node.getUserObject().getTipo());
		String parametro = escapeXml(node.getUserObject().getParametro());
		String codice = escapeXml(node.getUserObject().getCodice());
		String testo = escapeXml(node.getUserObject().getTesto());
		String exec = escapeXml(node.getUserObject().getExec());
		String leaf = escapeXml(node.getUserObject().getLeaf());

		// A node with children gets an open tag, its descendants, then a close tag; a node without
		// children gets a self-closing tag. The Leaf attribute is copied from the user object, not
		// derived from the children.
		if (node.getChildren().size() > 0) {
			xml = xml + "<Oggetto Tipo=\"" + tipo + "\" Parametro=\"" + parametro + "\" Codice=\"" + codice + "\""
					+ " Testo=\"" + testo + "\"" + " Exec=\"" + exec + "\"" + " i=\"\" Fld=\"\" Leaf=\"" + leaf + "\">"
					+ "\n";
			xml = readTree(node, xml);
			xml = xml + "</Oggetto>" + "\n";
		} else {
			xml = xml + "<Oggetto Tipo=\"" + tipo + "\" Parametro=\"" + parametro + "\" Codice=\"" + codice + "\""
					+ " Testo=\"" + testo + "\"" + " Exec=\"" + exec + "\"" + " i=\"\" Fld=\"\" Leaf=\"" + leaf
					+ "\"" + "/>" + "\n";
		}

		return xml;
	}
	
	/**
	 * In case an internal value need to be adapted to an external system. Or the contrary
	 * 
	 * @param value   String The value received;
	 * @param internal The system in which the value is meant to be transformed;
	 * 
	 * @return String New value. Either the same received if no transformation needed, or the new one;
	 */
	private String valueTransformer(String value, boolean internal) {
		return valueTransformerImpl(value, internal);
	}

	/**
	 * Replaces the five XML special characters with entities; for example, a<"b" becomes
	 * a&lt;&quot;b&quot;. A null value becomes "null".
	 */
	private String escapeXml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private String escapeCData(Object value) {
		// Splits every "]]>" across two CDATA sections so it cannot end the section early; for
		// example, "a]]>b" becomes "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b".
		return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * Only external output is mapped. "VO;COD_AGG;000011" becomes "false", "VO;COD_AGG;000012"
	 * becomes "true", and any other value passes through. In external mode a null value makes the
	 * string switch throw.
	 */
	private String valueTransformerImpl(String value, boolean internal) {
		String newValue = "";
		if(!internal) {
			switch(value) {
				case "VO;COD_AGG;000011": newValue = "false"; break;
				case "VO;COD_AGG;000012": newValue = "true"; break;
				default: newValue = value;
			}
		} else {
			newValue = value;
		}
		return newValue;
	}
}
