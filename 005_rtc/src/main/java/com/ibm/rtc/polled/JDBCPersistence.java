/*
 * A PersistenceManager subclass whose operations do no storage work: both deletes report 0
 * sessions, both get variants return null, and save returns false.
 */
package com.ibm.rtc.polled;

public class JDBCPersistence extends PersistenceManager {

	@Override
	public int deleteAllSessions() {
		return 0;
	}

	@Override
	public int deleteSession(String sessionId) {
		return 0;
	}

	@Override
	public StatefulRealTimeSession get(String sessonId, boolean byteStream) {
		return null;
	}

	@Override
	public StatefulRealTimeSession get(String sessionId) {
		return null;
	}

	@Override
	public boolean save(StatefulRealTimeSession session, boolean remainActive) {
		return false;
	}
	
}
