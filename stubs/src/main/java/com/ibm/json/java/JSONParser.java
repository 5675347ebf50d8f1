/*
 * Stand-in for the application server's JSON library: reads JSON text into JSONObject, JSONArray, String, Long,
 * Double, Boolean and null. Integers are read as Long. Malformed text throws IOException.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.Reader;

class JSONParser {

	private final String s;
	private int i;

	private JSONParser(String s) {
		this.s = s;
	}

	static String read(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = reader.read(buf)) > 0;) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	static Object parse(String str, Class expected) throws IOException {
		if (str == null) {
			throw new IOException("null JSON text");
		}
		JSONParser p = new JSONParser(str);
		Object v = p.value();
		p.skip();
		if (p.i != str.length()) {
			throw p.error("unexpected text after the value");
		}
		if (!expected.isInstance(v)) {
			throw new IOException("JSON text is not a " + expected.getSimpleName());
		}
		return v;
	}

	private IOException error(String what) {
		return new IOException(what + " at position " + i);
	}

	private void skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private char next() throws IOException {
		skip();
		if (i >= s.length()) {
			throw error("unexpected end of JSON text");
		}
		return s.charAt(i);
	}

	private void expect(char c) throws IOException {
		if (next() != c) {
			throw error("expected '" + c + "'");
		}
		i++;
	}

	private Object value() throws IOException {
		char c = next();
		switch (c) {
		case '{':
			return object();
		case '[':
			return array();
		case '"':
			return string();
		default:
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			return number();
		}
	}

	private JSONObject object() throws IOException {
		JSONObject o = new JSONObject();
		i++;
		if (next() == '}') {
			i++;
			return o;
		}
		while (true) {
			if (next() != '"') {
				throw error("expected a key");
			}
			String key = string();
			expect(':');
			o.put(key, value());
			char c = next();
			i++;
			if (c == '}') {
				return o;
			}
			if (c != ',') {
				throw error("expected ',' or '}'");
			}
		}
	}

	private JSONArray array() throws IOException {
		JSONArray a = new JSONArray();
		i++;
		if (next() == ']') {
			i++;
			return a;
		}
		while (true) {
			a.add(value());
			char c = next();
			i++;
			if (c == ']') {
				return a;
			}
			if (c != ',') {
				throw error("expected ',' or ']'");
			}
		}
	}

	private String string() throws IOException {
		StringBuilder sb = new StringBuilder();
		i++;
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (c == '"') {
				return sb.toString();
			}
			if (c == '\\') {
				if (i >= s.length()) {
					break;
				}
				char e = s.charAt(i++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (i + 4 > s.length()) {
						throw error("bad unicode escape");
					}
					sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
		throw error("unterminated string");
	}

	private Object number() throws IOException {
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String n = s.substring(start, i);
		if (n.length() == 0) {
			throw error("unexpected character");
		}
		try {
			if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
				return Long.valueOf(n);
			}
			return Double.valueOf(n);
		} catch (NumberFormatException e) {
			throw error("bad number '" + n + "'");
		}
	}
}
