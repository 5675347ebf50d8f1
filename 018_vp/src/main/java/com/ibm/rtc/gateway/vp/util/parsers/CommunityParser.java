/*
 * Turns one Community into an XML fragment. The fragment is an opening community tag with name,
 * isClearingHouse and communityPredefineName attributes, then a domains element holding one
 * self-closing domain tag per domain, then the closing tags. parse joins the pieces from the
 * private builders in a fixed order, because the opening tag is spread over three of them and only
 * the third writes its closing '>'. As a side effect, parse appends the community's service
 * provider to a buffer the caller passes in, so the caller can compare communities by provider.
 */
package com.ibm.rtc.gateway.vp.util.parsers;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommunityParser
{
    private static String s_className = CommunityParser.class.getName();

    private static final Logger s_logger = Logger.getLogger(s_className,
            LoggerMultiLangUtil.getRsrcBundleName(CommunityParser.class));

    private static final String XML_START_HEADER = "<";

    private static final String XML_END_HEADER = ">";

    private static final String XML_CLOSE_START_HEADER = "</";

    private static final String XML_CLOSE_END_HEADER = "/>";

    private static final String XML_COMMUNITY_NAME_HEADER = "community name=";

    private static final String XML_IS_CLEARING_HOUSE = "isClearingHouse=";

    private static final String XML_COMMUNITY_PRE_DEFINE_NAME = "communityPredefineName=";

    private static final String XML_DOMAINS_HEADER = "domains";

    private static final String XML_COMMUNITY_HEADER = "community";

    private static final String XML_DOMAIN_NAME_HEADER = "domain name=";

    /**
     * Set once by the constructor and read by every builder, each of which dereferences it, so
     * parse needs a non-null community.
     */
    private Community _community = null;

    public CommunityParser(Community community)
    {
        _community = community;
    }

    /**
     * predefinedNames is an output buffer: the raw service provider is appended to whatever it
     * already holds. Example: name "east", not a clearing house, provider "sp1", domains d1 and d2
     * give <community name="east" isClearingHouse="0" communityPredefineName="sp1">, <domains>,
     * <domain name="d1"/>, <domain name="d2"/>, </domains>, </community>, each on its own line.
     */
    public String parse(StringBuffer predefinedNames)
    {
        StringBuffer result = new StringBuffer(1024);

        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.logp(Level.FINEST, s_className, "parse", "Parsing community info for: " + _community.getName());
        }

        result.append(getCommunityName());
        result.append(getClearingHouseInfo());
        result.append(getCommunityPreDefineName(predefinedNames));
        result.append(getDomainsHeader());
        result.append(getDomainList());
        result.append(getCloseDomainsHeader());
        result.append(getCloseCommunityHeader());

        return result.toString();
    }

    /**
     * Writes only the start of the opening tag and leaves it open for the attributes that the next
     * two builders add.
     */
    private String getCommunityName()
    {
        StringBuffer buffer = new StringBuffer(1024);

        buffer.append(XML_START_HEADER);
        buffer.append(XML_COMMUNITY_NAME_HEADER);
        buffer.append('"');
        buffer.append(_community.getName());
        buffer.append('"');

        return buffer.toString();
    }

    /**
     * The flag is written as the digit 1 or 0, not as true or false.
     */
    private String getClearingHouseInfo()
    {
        StringBuffer buffer = new StringBuffer(1024);

        buffer.append(' ');
        buffer.append(XML_IS_CLEARING_HOUSE);
        buffer.append('"');

        if (_community.isClearingHouse())
        {
            buffer.append('1');
        }
        else
        {
            buffer.append('0');
        }

        buffer.append('"');

        return buffer.toString();
    }

    /**
     * Adds the last attribute, then closes the opening tag and ends the line. A null provider is
     * written, and added to predefinedNames, as the text "null", as StringBuffer.append does for a
     * null String.
     */
    private String getCommunityPreDefineName(StringBuffer predefinedNames)
    {
        StringBuffer result = new StringBuffer(1024);

        String serviceProvider = _community.getServiceProvider();

        result.append(' ');
        result.append(XML_COMMUNITY_PRE_DEFINE_NAME);
        result.append('"');
        result.append(serviceProvider);
        result.append('"');
        result.append(XML_END_HEADER);
        result.append('\n');

        // Unlike in the XML, the value goes to the caller's buffer without quotes or separators.
        predefinedNames.append(serviceProvider);

        return result.toString();
    }

    private String getDomainsHeader()
    {
        StringBuffer buffer = new StringBuffer(1024);

        buffer.append(XML_START_HEADER);
        buffer.append(XML_DOMAINS_HEADER);
        buffer.append(XML_END_HEADER);
        buffer.append('\n');

        return buffer.toString();
    }

    private String getDomainList()
    {
        StringBuffer buffer = new StringBuffer(1024);
        // Copying into a list gives indexed access. An empty domain collection yields no domain
        // lines, so the output holds an empty domains element.
        ArrayList list = new ArrayList(_community.getDomains());

        for (int i = 0; i < list.size(); i++)
        {
            buffer.append(XML_START_HEADER);
            buffer.append(XML_DOMAIN_NAME_HEADER);
            buffer.append('"');
            // Each domain is written through its string form.
            buffer.append(list.get(i));
            buffer.append('"');
            buffer.append(XML_CLOSE_END_HEADER);
            buffer.append('\n');
        }

        return buffer.toString();
    }

    private String getCloseDomainsHeader()
    {
        StringBuffer buffer = new StringBuffer(1024);

        buffer.append(XML_CLOSE_START_HEADER);
        buffer.append(XML_DOMAINS_HEADER);
        buffer.append(XML_END_HEADER);
        buffer.append('\n');

        return buffer.toString();
    }

    private String getCloseCommunityHeader()
    {
        StringBuffer buffer = new StringBuffer(1024);

        buffer.append(XML_CLOSE_START_HEADER);
        buffer.append(XML_COMMUNITY_HEADER);
        buffer.append(XML_END_HEADER);
        buffer.append('\n');

        return buffer.toString();
    }
}
