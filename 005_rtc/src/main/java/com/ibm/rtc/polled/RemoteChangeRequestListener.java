/*
 * Callbacks for a remote request to change one keyed value, or for a full update.
 */
package com.ibm.rtc.polled;

public interface RemoteChangeRequestListener {
    public void onRemoteChangeRequest(String userId, String name, String key, String value, String cid, String sid);
    public void onFullUpdateRequest(String subscribeChannel, String uid, String sid);
}
