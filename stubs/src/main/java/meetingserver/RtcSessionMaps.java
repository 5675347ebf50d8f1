// Stand-in wiring of the meeting server to rtc4web: the stand-in services write the shared state of a
// meeting (documents, screen share) straight into the rtc4web sessions of the same process.
package meetingserver;

import com.ibm.rtc.polled.InvalidFormatException;
import com.ibm.rtc.polled.RealTimeSession;
import com.ibm.rtc.polled.RealTimeSessionFactory;
import com.ibm.rtc.polled.StatefulRealTimeSession;

import java.util.HashMap;
import java.util.Map;

class RtcSessionMaps implements MeetingServer.SessionMaps {

    public void put(String sid, String map, Map<String, String> entries) {
        try {
            RealTimeSessionFactory.getInstanceWithMap(sid, map).setMapAttributeAsBatch(map, new HashMap<String, Object>(entries));
        } catch (InvalidFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void remove(String sid, String map, final String keyPrefix) {
        RealTimeSession rts = RealTimeSessionFactory.lookup(sid);
        if (rts == null) {
            return;
        }
        if (keyPrefix == null) {
            rts.removeContainer(map);
        } else if (rts instanceof StatefulRealTimeSession) {
            ((StatefulRealTimeSession) rts).removeMapKeys(map, key -> key.startsWith(keyPrefix) ? 0 : -1);
        }
    }
}
