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
            // The host ends at the colon before the port, the semicolon before the parameters,
            // or the end of the value; an IPv6 host ends at its closing bracket.
            String host = via.substring(via.indexOf(' ') + 1).trim();
            iend = host.startsWith("[") ? host.indexOf(']') + 1 : host.indexOf(':');
            int semi = host.indexOf(';');
            if (iend <= 0 || (semi >= 0 && semi < iend)) {
                iend = semi >= 0 ? semi : host.length();
            }
            ip = host.substring(0, iend).trim();
            ips.add(ip);
        }
        return ips;
    }
}
