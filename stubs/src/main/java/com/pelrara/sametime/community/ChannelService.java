// Stand-in for the community server toolkit: channels between a login and a service or another login.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;

public interface ChannelService extends STCompApi {
    /** A channel to the service type on the server (to null), to another server (its id) or to a user. */
    Channel createChannel(int serviceType, int protocolType, int protocolVersion, EncLevel encLevel,
            byte[] createData, STId to);

    /** As above, on behalf of the given creator instance. */
    Channel createChannel(int serviceType, int protocolType, int protocolVersion, EncLevel encLevel,
            byte[] createData, STId to, STUserInstance creator);

    void addChannelServiceListener(ChannelServiceListener listener);

    void removeChannelServiceListener(ChannelServiceListener listener);
}
