/*
 * Stand-in for the application server's credential of a signed-in user, held among a Subject's public credentials.
 */
package com.ibm.websphere.security.cred;

public interface WSCredential {

	/** The user's name, e.g. the mail address it signed in with. */
	String getSecurityName();

	/** The user's distinguished name in the directory. */
	String getUniqueSecurityName();
}
