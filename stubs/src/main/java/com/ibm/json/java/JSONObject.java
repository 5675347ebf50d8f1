/*
 * Stand-in for the application server's JSON library (com.ibm.json.java), which cannot be had.
 * A JSON object as a HashMap; parse and serialize are done by JSONParser and JSONWriter.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

public class JSONObject extends HashMap {

	private static final long serialVersionUID = 1L;

	public static JSONObject parse(String str) throws IOException {
		return (JSONObject) JSONParser.parse(str, JSONObject.class);
	}

	public static JSONObject parse(Reader reader) throws IOException {
		return (JSONObject) JSONParser.parse(JSONParser.read(reader), JSONObject.class);
	}

	public static JSONObject parse(InputStream in) throws IOException {
		return parse(new InputStreamReader(in, "UTF-8"));
	}

	public String serialize() throws IOException {
		return serialize(false);
	}

	public String serialize(boolean verbose) throws IOException {
		StringWriter w = new StringWriter();
		serialize(w, verbose);
		return w.toString();
	}

	public void serialize(Writer writer) throws IOException {
		serialize(writer, false);
	}

	public void serialize(Writer writer, boolean verbose) throws IOException {
		JSONWriter.write(writer, this, verbose ? 0 : -1);
	}

	public String toString() {
		try {
			return serialize();
		} catch (IOException e) {
			return super.toString();
		}
	}
}
