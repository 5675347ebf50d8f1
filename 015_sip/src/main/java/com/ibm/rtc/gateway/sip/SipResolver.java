package com.ibm.rtc.gateway.sip;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.sip.SipServletRequest;

/**
 * Extracts host addresses from the Via headers of a request.
 */
public class SipResolver {

    public static List retrieveIpsFromRequest(SipServletRequest request) {
        ListIterator viaHeaderLi = request.getHeaders(SipConstants.SIP_MSG_VIA_HEADER);
        String via;
        String ip;
        List ips = new ArrayList();
        int iend;
        while (viaHeaderLi.hasNext()) {
            via = (String)viaHeaderLi.next();
            // The host ends at the first colon, so a value with no colon, or a colon before the
            // space, makes substring throw.
            iend = via.indexOf(':');
            ip = via.substring(via.indexOf(' ') + 1, iend).trim();
            ips.add(ip);
        }
        return ips;
    }
}
