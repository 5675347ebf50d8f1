package com.ibm.rtc.gateway.parsers;

/**
 * Text to and from XML character data.
 */
public class DefaultEntity2WayParse {

	private DefaultEntity2WayParse() {
	}

	/**
	 * Escapes the characters XML reserves.
	 */
	public static String toXML(String text) {
		// Null gives an empty string. All five reserved characters are escaped, so the result fits
		// inside single- or double-quoted attributes. For example "a & b" gives "a &amp; b".
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The text of an XML fragment: its tags dropped and its entities resolved.
	 */
	public static String fromXML(String xml) {
		if (xml == null)
			return "";
		// Drops everything from '<' to the next '>'.
		String text = xml.replaceAll("<[^>]*>", "");
		// "&amp;" is resolved last, so "&amp;lt;" becomes "&lt;" and not "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
