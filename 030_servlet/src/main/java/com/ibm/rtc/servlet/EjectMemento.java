/*
 * Records who ejected whom from which session and why, and turns that into a lookup key and a
 * readable message. create builds an instance from a session id, an acting user, an affected user
 * and a Reason. getKey and generateKey produce the same "sessionId;affectedUser" string, so a key
 * built from stored parts matches one built later from just those two values. getFormattedReason
 * fills the Reason template with the acting and affected users.
 */
package com.ibm.rtc.servlet;

import java.text.MessageFormat;

public class EjectMemento {
	/**
	 * Each constant pairs a numeric status with a MessageFormat template where {0} is the acting
	 * user and {1} the affected user.
	 */
	public enum Reason {
		/**
		 * Uses only {0}, so the affected user is dropped from this message.
		 */
		REMOTE_LOGIN(1, "user[{0}] has logged-in from a different instance."), //$NON-NLS-1$
		EXPLICIT_EJECT(2, "user[{0}] explicitly ejected user[{1}]"), //$NON-NLS-1$
		SESSION_ENDED(3, "user[{0}] ended session, ejected user[{1}]"); //$NON-NLS-1$
		private final int status;
		private final String reasonString;

		private Reason(int status, String reason) {
			this.status = status;
			this.reasonString = reason;
		}

		int getStatus() {
			return status;
		}

		String getReason() {
			return reasonString;
		}
	}

	private final String sessionId;
	private final String actingUser;
	private final String affectedUser;
	private final Reason reason;

	protected EjectMemento(final String sessionId, final String actingUser,
			final String affectedUser, final Reason reason) {
		super();
		this.sessionId = sessionId;
		this.actingUser = actingUser;
		this.affectedUser = affectedUser;
		this.reason = reason;
	}

	public static EjectMemento create(final String sessionId,
			final String actingUser, final String affectedUser, final Reason reason) {
		return new EjectMemento(sessionId, actingUser, affectedUser, reason);
	}

	public String getKey() {
		return sessionId + ";" + affectedUser; //$NON-NLS-1$
	}

	/**
	 * Must stay in step with getKey, e.g. "s1" and "bob" give "s1;bob" in both.
	 */
	public static String generateKey(String sessionId, String affectedUser) {
		return sessionId + ";" + affectedUser; //$NON-NLS-1$
	}

	public Reason getReason() {
		return reason;
	}

	/**
	 * For example, EXPLICIT_EJECT with acting user "alice" and affected user "bob" gives
	 * "user[alice] explicitly ejected user[bob]".
	 */
	public String getFormattedReason() {
		return MessageFormat.format(reason.getReason(), actingUser,
				affectedUser);
	}
}
