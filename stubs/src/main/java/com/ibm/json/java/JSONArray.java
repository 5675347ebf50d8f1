/*
 * Stand-in for the application server's JSON library (com.ibm.json.java): a JSON array as an ArrayList.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;

public class JSONArray extends ArrayList {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
	}

	public JSONArray(int initialCapacity) {
		super(initialCapacity);
	}

	public static JSONArray parse(String str) throws IOException {
		return (JSONArray) JSONParser.parse(str, JSONArray.class);
	}

	public static JSONArray parse(Reader reader) throws IOException {
		return (JSONArray) JSONParser.parse(JSONParser.read(reader), JSONArray.class);
	}

	public static JSONArray parse(InputStream in) throws IOException {
		return parse(new InputStreamReader(in, "UTF-8"));
	}

	public String serialize() throws IOException {
		return serialize(false);
	}

	public String serialize(boolean verbose) throws IOException {
		StringWriter w = new StringWriter();
		JSONWriter.write(w, this, verbose ? 0 : -1);
		return w.toString();
	}

	public String toString() {
		try {
			return serialize();
		} catch (IOException e) {
			return super.toString();
		}
	}
}
