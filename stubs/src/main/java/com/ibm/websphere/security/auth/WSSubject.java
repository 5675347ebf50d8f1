/*
 * Stand-in for the application server's security subject access: the caller is the Subject the current code runs as
 * (Subject.doAs).
 */
package com.ibm.websphere.security.auth;

import java.security.AccessController;

import javax.security.auth.Subject;

public class WSSubject {

	public static Subject getCallerSubject() {
		return Subject.getSubject(AccessController.getContext());
	}
}
