package com.ibm.rtc.gateway.admin.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Constants of the administration.
 */
public class AdminConstants {

    /** Top-level domains that are reserved and never name a reachable community (RFC 2606, RFC 6761). */
    public static final Collection<String> badTLDs = Collections.unmodifiableCollection(new HashSet<String>(Arrays.asList(
            "test", "example", "invalid", "localhost", "local")));
}
