// Stand-in for the community server toolkit: the id of one login of a user or server application.
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrInputStream;
import java.io.IOException;

public class STLoginId extends STId {
    public STLoginId(String id, String communityName) {
        super(id, communityName);
    }

    public STLoginId(NdrInputStream in) throws IOException {
        super(in);
    }
}
