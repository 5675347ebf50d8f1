/*
 * Holds one community's persisted record: its name, numeric type, domain lists, custom properties
 * and a single provider. The name and type setters set dirty bits that isNameDirty and isTypeDirty
 * read back. Connection and protocol-connector lookups all go through the one ProviderDto, and
 * return null or an empty list when none is set. The type value also serves as two flags: 1 reads
 * as internal community and 2 as clearing house, so the flags exclude each other.
 * getServiceProvider combines the provider's connector class, the plain domain strings and the
 * type to choose a provider display name.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.Connection;
import com.ibm.collaboration.realtime.gateway.dto.ProtocolConnector;
import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
import com.ibm.rtc.gateway.dto.interfaces.PConnector;
import com.ibm.rtc.gateway.dto.interfaces.Provider;
import com.ibm.workplace.db.persist.BaseObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CommunityDto extends BaseObject implements Community, Cloneable {

    //=============================================================================
    // CommunityDto Information
    //=============================================================================
    private int _comm_type;
    private String _comm_name;
    private List _providers;
    private List _domains;
    /**
     * Elements are expected to implement CustomProperty, because getCustomPropertyValue and
     * getCustomPropertyNames cast each one.
     */
    private List _commprops;
    // the domain names are also held here as plain strings
    private List _domainStrings;
    /**
     * The single provider that getProvider, getProtocolConnector, getConnection, getConnections
     * and getServiceProvider resolve through; it is set only by setProvider.
     */
    private ProviderDto _providerDto;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(300);
        buf.append("\nCommunityName: ").append(_comm_name);
        buf.append("\tType: ").append(_comm_type);

        buf.append("\tDomains:");
        // Null and empty lists print the same message; this branch ends with a newline, while the
        // populated branch does not.
        if (_domainStrings == null || _domainStrings.isEmpty()) {
            buf.append(" no domains found.\n");
        } else {
            for (int i = 0; i < _domainStrings.size(); i++) {
                buf.append(' ').append(_domainStrings.get(i));
            }
        }
        buf.append("\tCustomProperties:");
        if (_commprops == null || _commprops.isEmpty()) {
            buf.append(" no custom properties found.");
        } else {
            // Each custom property is printed on its own line using its own toString.
            for (int i = 0; i < _commprops.size(); i++) {
                buf.append('\n').append(_commprops.get(i));
            }
        }

        return buf.toString();
    }

    public CommunityDto() {
        super();
    }

    public CommunityDto(String dbKey) {
        super(dbKey);
    }

    public String getCommUid() {
        return getOid();
    }

    public String getName() {
        return _comm_name;
    }

    public void setName(String name) {
        _comm_name = name;
        // Bit 2 records a name change and is read back by isNameDirty; each field here owns one
        // bit, and type uses bit 3.
        this.setBit(2, true);
    }

    public boolean isNameDirty() {
        return getBit(2);
    }

    public int getType() {
        return _comm_type;
    }

    public void setType(int type) {
        _comm_type = type;
        this.setBit(3, true);
    }

    public boolean isTypeDirty() {
        return getBit(3);
    }

    public List getCommDomains() {
        return _domains;
    }

    /**
     * Replaces only _domains and sets no dirty bit; the plain-string list used by getDomains,
     * toString and getServiceProvider is set separately through setDomains.
     */
    public void setCommDomains(List domains) {
        _domains = domains;
    }

    public List getCommprops() {
        return _commprops;
    }

    public void setCommprops(List commprops) {
        _commprops = commprops;
    }

    /**
     * Returns a read-only view of the string list, or null rather than an empty collection when
     * setDomains has never been given a non-null value.
     */
    public Collection getDomains() {
        if (_domainStrings != null) {
            return Collections.unmodifiableCollection(_domainStrings);
        }
        return null;
    }

    public void setDomains(Collection domains) {
        // A null argument is ignored and any earlier list is kept; otherwise the elements are
        // copied into a new ArrayList, so later changes to the caller's collection are not seen
        // here.
        if (domains != null) {
            _domainStrings = new ArrayList(domains);
        }
    }

    public Provider getProvider() {
        return _providerDto;
    }

    public void setProviders(List providers) {
        _providers = providers;
    }

    /**
     * Returns a new one-element list built from _providerDto alone; that element is null when no
     * provider has been set.
     */
    public Collection getProviders() {
        List list = new ArrayList();
        list.add(_providerDto);
        return list;
    }

    /**
     * p must be a ProviderDto or null, otherwise the cast throws ClassCastException.
     */
    public void setProvider(Provider p) {
        _providerDto = (com.ibm.rtc.gateway.service.dto.ProviderDto) p;
    }

    /**
     * Gives the same result as isInternalCommunity.
     */
    public boolean getInternalCommunity() {
        // type 1 marks an internal community
        if (_comm_type == 1) {
            return true;
        }
        return false;

    }

    public void setInternalCommunity(boolean internalCommunity) {
        // Passing false does nothing, so the type is never cleared. Passing true overwrites any
        // type, including 2, and marks the type dirty through setType.
        if (internalCommunity) {
            setType(1);
        }
    }

    public boolean isClearingHouse() {
        // type 2 marks a clearing house
        if (_comm_type == 2) {
            return true;
        }
        return false;
    }

    public boolean isInternalCommunity() {
        if (_comm_type == 1) {
            return true;
        }
        return false;
    }

    public void setClearingHouse(boolean clearingHouse) {
        // As with setInternalCommunity, false does nothing; true sets type 2, which turns the
        // internal flag off.
        if (clearingHouse) {
            setType(2);
        }
    }

    @Override
    public Object clone() {
        CommunityDto obj = null;
        try {
            // A CloneNotSupportedException is swallowed and leaves null as the result.
            obj = (CommunityDto) super.clone();

        } catch (CloneNotSupportedException ex) {
        }
        return obj;
    }

    public ProtocolConnector getProtocolConnector() {
        if (_providerDto != null) {
            return _providerDto.getProtocolConnector();
        }
        return null;
    }

    /**
     * Returns a new list holding the provider's one connection, or an empty list when no provider
     * is set.
     */
    public List getConnections() {
        List list = new ArrayList();
        if (_providerDto != null) {
            list.add(_providerDto.getConnection());
        }
        return list;
    }

    public Connection getConnection() {
        if (_providerDto != null) {
            return _providerDto.getConnection();
        }
        return null;
    }

    public String getUId() {
        return getCommUid();
    }

    /**
     * Never null: returns a read-only view of _commprops, or a fresh empty ArrayList when the list
     * is unset.
     */
    public Collection getCustomProperties() {
        if (_commprops != null) {
            return Collections.unmodifiableCollection(_commprops);
        }
        return new ArrayList();
    }

    public String getServiceProvider() {
        PConnector proto = null;
        if (_providerDto != null) {
            proto = _providerDto.getProtocolConnector();
        }
        // Checks run in a fixed order and the first hit wins: the connector class
        // (case-insensitive), then each domain string in list order (exact and case-sensitive),
        // then type 2, and finally the empty string. For example, with no provider and domains
        // ["example.org", a matched domain], the loop skips the first entry and returns the
        // constant for the second.
        if (proto != null) {
            if (proto.getConnectorClass().equalsIgnoreCase("com.ibm.rtc.gateway.messageDialog.MessageDialogSipConnector")) {
                return AOL_PROVIDER_NAME;
            }
            if (proto.getConnectorClass().equalsIgnoreCase("com.ibm.rtc.gateway.yahoo.YahooConnector")) {
                return YAHOO_PROVIDER_NAME;
            }
        }
        if (_domainStrings != null) {
            for (int i = 0; i < _domainStrings.size(); i++) {
                // Elements of the plain domain list are cast to String here.
                String dom = (String) _domainStrings.get(i);
                if (dom.equals("aol.com")) {
                    return AOL_PROVIDER_NAME;
                } else if (dom.equals("gmail.com")) {
                    return GOOGLE_PROVIDER_NAME;
                } else if (dom.equals("yahoo.com")) {
                    return YAHOO_PROVIDER_NAME;
                }
            }
        }
        // Reached only when neither the connector class nor any domain matched; a clearing house
        // then falls back to the same name as the first connector check.
        if (isClearingHouse()) {
            return AOL_PROVIDER_NAME;
        }
        return "";
    }

    public static final String AOL_PROVIDER_NAME = "AOL";

    public static final String YAHOO_PROVIDER_NAME = "Yahoo!";

    public static final String GOOGLE_PROVIDER_NAME = "Google";

    /**
     * The name match ignores case and stops at the first hit. The result is null when no property
     * has that name, or when the matching property's value is null.
     */
    public String getCustomPropertyValue(String propertyName) {
        String propertyValue = null;
        final Collection customProps = getCustomProperties();
        if (customProps != null) {
            final Iterator iter = customProps.iterator();
            CustomProperty cp;
            while (iter.hasNext()) {
                cp = (CustomProperty) iter.next();
                if (cp.getName().equalsIgnoreCase(propertyName)) {
                    propertyValue = cp.getValue();
                    break;
                }
            }
        }
        return propertyValue;
    }

    /**
     * The array is sized to the property count and filled in iteration order; since
     * getCustomProperties never returns null, no properties gives an empty array.
     */
    public String[] getCustomPropertyNames() {
        String[] customPropertyNames = null;
        final Collection customProps = getCustomProperties();
        if (customProps != null) {
            customPropertyNames = new String[customProps.size()];
            final Iterator iter = customProps.iterator();
            int i = 0;
            CustomProperty cp;
            while (iter.hasNext()) {
                cp = (CustomProperty) iter.next();
                customPropertyNames[i] = cp.getName();
                i++;
            }
        }
        return customPropertyNames;
    }

}
