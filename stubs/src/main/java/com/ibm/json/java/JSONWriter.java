/*
 * Stand-in for the application server's JSON library: writes maps, lists, strings, numbers, booleans and null as
 * JSON text; other objects are written as their string form. indent < 0 writes compact text.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class JSONWriter {

	static void write(Writer w, Object v, int indent) throws IOException {
		if (v == null) {
			w.write("null");
		} else if (v instanceof Map) {
			w.write('{');
			Iterator it = ((Map) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				newline(w, indent + 1);
				string(w, String.valueOf(e.getKey()));
				w.write(':');
				write(w, e.getValue(), indent < 0 ? indent : indent + 1);
				if (it.hasNext()) {
					w.write(',');
				}
			}
			newline(w, indent);
			w.write('}');
		} else if (v instanceof Collection) {
			w.write('[');
			Iterator it = ((Collection) v).iterator();
			while (it.hasNext()) {
				newline(w, indent + 1);
				write(w, it.next(), indent < 0 ? indent : indent + 1);
				if (it.hasNext()) {
					w.write(',');
				}
			}
			newline(w, indent);
			w.write(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			w.write(v.toString());
		} else {
			string(w, v.toString());
		}
	}

	private static void newline(Writer w, int indent) throws IOException {
		if (indent >= 0) {
			w.write('\n');
			for (int k = 0; k < indent; k++) {
				w.write("   ");
			}
		}
	}

	private static void string(Writer w, String s) throws IOException {
		w.write('"');
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '"': w.write("\\\""); break;
			case '\\': w.write("\\\\"); break;
			case '\n': w.write("\\n"); break;
			case '\r': w.write("\\r"); break;
			case '\t': w.write("\\t"); break;
			default:
				if (c < 0x20) {
					w.write(String.format("\\u%04x", (int) c));
				} else {
					w.write(c);
				}
			}
		}
		w.write('"');
	}
}
