/*
 * Wraps a list of communities in a communities element and delegates each community's XML to
 * CommunityParser. Communities marked as clearing house are held back and written after the rest,
 * and only when no other community shares their service provider.
 */
package com.ibm.rtc.gateway.vp.util.parsers;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NOOCommunitiesParser
{
    private static String s_className = NOOCommunitiesParser.class.getName();

    private static final Logger s_logger = Logger.getLogger(s_className,
            LoggerMultiLangUtil.getRsrcBundleName(NOOCommunitiesParser.class));

    private static final char XML_START_HEADER = '<';

    private static final char XML_END_HEADER = '>';

    private static final String XML_CLOSE_START_HEADER = "</";

    private static final String XML_COMMUNITIES_HEADER = "communities";

    /**
     * Expected to hold Community objects; any other element type fails the cast in getCommunities.
     */
    private List _communities;

    public NOOCommunitiesParser(final List list)
    {
        _communities = list;
    }

    public String parse()
    {
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.entering(s_className, "parse", "Parsing GW communities");
        }

        StringBuffer buffer = new StringBuffer(1024);

        buffer.append(getOpenCommunitiesHeader());
        buffer.append(getCommunities());
        buffer.append(getCloseCommunitiesHeader());

        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.exiting(s_className, "parse");
        }

        return buffer.toString();
    }

    private String getOpenCommunitiesHeader()
    {
        StringBuffer buffer = new StringBuffer(1024);

        buffer.append(XML_START_HEADER);
        buffer.append(XML_COMMUNITIES_HEADER);
        buffer.append(XML_END_HEADER);
        buffer.append('\n');

        return buffer.toString();
    }

    private String getCommunities()
    {
        StringBuffer buffer = new StringBuffer(1024);

        // texts collects the service provider of each non-clearing-house community. The two
        // clearing-house variables keep only the last clearing-house community met, since each one
        // overwrites them.
        Set texts = new HashSet();
        String clearingHouseText = null;
        String clearingHouseXml = "";

        Iterator itr = _communities.iterator();

        while (itr.hasNext())
        {
            // A fresh buffer per community, so after parse it holds exactly that community's
            // service provider.
            StringBuffer text = new StringBuffer();
            Community community = (Community) itr.next();
            String xml = new CommunityParser(community).parse(text);

            if (community.isClearingHouse())
            {
                clearingHouseText = text.toString();
                clearingHouseXml = xml;
            }
            else
            {
                buffer.append(xml);
                texts.add(text.toString());
            }
        }

        // The check runs after the whole list, so list order does not matter. Example: A with
        // provider x, a clearing house with provider x, and B with provider y give A then B. If
        // the clearing house had provider z, it would follow B.
        if (clearingHouseText != null && !texts.contains(clearingHouseText))
        {
            buffer.append(clearingHouseXml);
        }

        return buffer.toString();
    }

    private String getCloseCommunitiesHeader()
    {
        StringBuffer buffer = new StringBuffer(1024);

        buffer.append(XML_CLOSE_START_HEADER);
        buffer.append(XML_COMMUNITIES_HEADER);
        buffer.append(XML_END_HEADER);
        buffer.append('\n');

        return buffer.toString();
    }
}
