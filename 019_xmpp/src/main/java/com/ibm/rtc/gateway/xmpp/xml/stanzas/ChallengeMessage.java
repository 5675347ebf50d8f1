/*
 * Builds a digest challenge from its text through the message constructor, which hands parsing to
 * the base class; each parsed pair then comes back through setParam.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

/**
 * Digest challenge; adds algorithm, stale and rspauth to the common fields, and everything else goes to the
 * base class.
 */
public class ChallengeMessage extends DigestMessage {
	
	private String algorithm;
	private String stale;
	private String respAuth;

	public ChallengeMessage()
	{
		super();
	}
	
	public ChallengeMessage(String message)
	{
		super(message);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getStale() {
		return stale;
	}

	public void setStale(String stale) {
		this.stale = stale;
	}

	/**
	 * Called by the base parser for every pair; checks this class's three names first and passes
	 * any other name up, so realm or nonce still reach the base fields. Names match
	 * case-sensitively.
	 */
	@Override
	protected void setParam(String param, String value) {
		if (param.equals("algorithm"))
		{
			setAlgorithm(value);
			return;
		}
		if (param.equals("stale"))
		{
			setStale(value);
			return;
		}
		if (param.equals("rspauth"))
		{
			setRespAuth(value);
			return;
		}
		super.setParam(param, value);
	}

	public void setRespAuth(String respAuth) {
		this.respAuth = respAuth;
	}

	public String getRespAuth() {
		return respAuth;
	}

}
