/*
 * Parses a comma-separated list of name=value pairs into named fields. parseMessage cuts the text
 * into pairs, parseNameValue splits each pair and strips surrounding quotes, and setParam stores
 * the value in the matching field; subclasses override setParam to claim extra names and pass the
 * rest back. Unknown names are dropped, and a repeated name keeps its last value.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import java.util.StringTokenizer;

public abstract class DigestMessage {
	
	private String realm;
	private String nonce;
	private String maxbuf;
	private String charset;
	private String authParam;
	private String qop;
	private String cipher;
	
	public DigestMessage()
	{
		
	}
	
	/**
	 * Protected so only subclasses parse at construction; the no-argument form leaves every field
	 * null until parseMessage is called.
	 */
	protected DigestMessage(String message)
	{
		parseMessage(message);
	}
	
	public void parseMessage(String message)
	{
		// Splits only on commas outside quotes, so a quoted value that holds a comma stays whole.
		StringTokenizer nv = new StringTokenizer(message, ",\"", true);
		StringBuffer pair = new StringBuffer();
		boolean quoted = false;
		while (nv.hasMoreTokens())
		{
			String token = nv.nextToken();
			// Example: realm="a,b",nonce="x" yields tokens realm=, ", a, ",", b, ", ",", nonce=,
			// ", x, "; the first comma arrives while quoted is true and is appended, the second
			// ends the pair realm="a,b".
			if (token.equals(",") && !quoted)
			{
				// Empty pairs, as from two commas in a row or a trailing comma, are skipped.
				if (pair.length() > 0)
				{
					parseNameValue(pair.toString());
				}
				pair.setLength(0);
				continue;
			}
			if (token.equals("\""))
			{
				quoted = !quoted;
			}
			pair.append(token);
		}
		// Flushes the last pair, which has no comma after it.
		if (pair.length() > 0)
		{
			parseNameValue(pair.toString());
		}
	}
	
	protected void setParam(String param, String value)
	{
		if (param.equals("realm"))
		{
			setRealm(value);
			return;
		} 
		if (param.equals("nonce"))
		{
			setNonce(value);
			return;
		}
		if (param.equals("maxbuf"))
		{
			setMaxbuf(value);
			return;
		}
		if (param.equals("charset"))
		{
			setCharset(value);
			return;
		}
		if (param.equals("auth-param"))
		{
			setAuthParam(value);
			return;
		}
		if (param.equals("qop"))
		{
			setQop(value);
			return;
		}
		if (param.equals("cipher"))
		{
			setCipher(value);
			return;
		}
		// ignore unknown tokens
	}
	
	/**
	 * Splits at the first "=", so a value such as base64 padding ending in "=" is kept whole.
	 * A pair with no "=" throws NoSuchElementException.
	 */
	protected void parseNameValue(String nameValue)
	{

		String[] splitName = new String[2];
		StringTokenizer st = new StringTokenizer(nameValue, "=");
		// Trimmed so a space after a comma, as in ", nonce=x", does not reach setParam as part of
		// the name.
		String name = st.nextToken().trim();
		// nextToken("") empties the delimiter set, so it returns the rest of the text from the
		// first "=" on, and substring(1) drops that "="; for nonce="ab==" the value is "ab==" with
		// its quotes until the next step.
		String value = st.nextToken("").substring(1).trim();
		// strip away quotation marks
		if (value.startsWith("\"") && value.endsWith("\""))
		{
			value = value.substring(1, value.length() - 1);
		}
		setParam(name, value);
	}

	/**
	 * Protected accessors, so only subclasses and classes in this package read or change the
	 * parsed fields.
	 */
	protected String getAuthParam() {
		return authParam;
	}

	protected void setAuthParam(String authParam) {
		this.authParam = authParam;
	}

	protected String getCharset() {
		return charset;
	}

	protected void setCharset(String charset) {
		this.charset = charset;
	}

	protected String getCipher() {
		return cipher;
	}

	protected void setCipher(String cipher) {
		this.cipher = cipher;
	}

	protected String getMaxbuf() {
		return maxbuf;
	}

	protected void setMaxbuf(String maxbuf) {
		this.maxbuf = maxbuf;
	}

	protected String getNonce() {
		return nonce;
	}

	protected void setNonce(String nonce) {
		this.nonce = nonce;
	}

	protected String getQop() {
		return qop;
	}

	protected void setQop(String qop) {
		this.qop = qop;
	}

	protected String getRealm() {
		return realm;
	}

	protected void setRealm(String realm) {
		this.realm = realm;
	}

}
