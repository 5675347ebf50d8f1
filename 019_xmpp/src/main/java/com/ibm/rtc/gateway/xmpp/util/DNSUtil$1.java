/*
 * An empty package-private class with no fields or methods.
 */
package com.ibm.rtc.gateway.xmpp.util;

class DNSUtil$1 {

}
