/*
 * Holds one protocol connector's persisted settings (protocol number, sweep interval,
 * implementation class name and name) along with its providers and custom properties. Scalar
 * setters set dirty bits 2 to 5, which the is...Dirty methods read back. getProtocolType,
 * setProtocolType, getSweepInterval, setSweepInterval and getUId route through the same getters
 * and setters, so they mark the same bits. The class name returned by getConnectorClass is what
 * CommunityDto.getServiceProvider compares when choosing a provider name.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
import com.ibm.rtc.gateway.dto.interfaces.PConnector;
import com.ibm.workplace.db.persist.BaseObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ConnectorDto extends BaseObject implements PConnector, Cloneable {

    private int c_protocol;
    private int c_sweepinterval;
    private String c_implclass;
    private String c_name;
    private List providers;
    private List connprops;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("Name: ").append(c_name);
        buf.append("\tProtocol: ").append(c_protocol);
        buf.append("\tImplClass: ").append(c_implclass);
        buf.append("\tSweepInterval: ").append(c_sweepinterval);
        buf.append("\nProviders:");
        buf.append("\nCustom Properties:");
        // Null and empty property lists print the same message.
        if (connprops != null && !connprops.isEmpty()) {
            for (Object connprop : connprops) {
                buf.append('\n').append(connprop);
            }
        } else {
            buf.append(" no custom properties.");
        }

        return buf.toString();
    }

    public ConnectorDto() {
        super();
    }

    public ConnectorDto(String dbKey) {
        super(dbKey);
    }

    public String getCUid() {
        return getOid();
    }

    public int getCProtocol() {
        return c_protocol;
    }

    public void setCProtocol(int c_protocol) {
        this.c_protocol = c_protocol;
        this.setBit(2, true);
    }

    public boolean isCProtocolDirty() {
        return getBit(2);
    }

    public int getCSweepinterval() {
        return c_sweepinterval;
    }

    public void setCSweepinterval(int c_sweepinterval) {
        this.c_sweepinterval = c_sweepinterval;
        this.setBit(3, true);
    }

    public boolean isCSweepintervalDirty() {
        return getBit(3);
    }

    @Override
    public String getConnectorClass() {
        return c_implclass;
    }

    public void setConnectorClass(String c_implclass) {
        this.c_implclass = c_implclass;
        // Bit 4 is read back by isImplClassDirty, whose name differs from this setter's.
        this.setBit(4, true);
    }

    public boolean isImplClassDirty() {
        return getBit(4);
    }

    public String getName() {
        return c_name;
    }

    public void setName(String c_name) {
        this.c_name = c_name;
        this.setBit(5, true);
    }

    public boolean isNameDirty() {
        return getBit(5);
    }

    public List getProviders() {
        return providers;
    }

    public void setProviders(List providers) {
        this.providers = providers;
    }

    public int getSweepInterval() {
        return getCSweepinterval();
    }

    /**
     * The Integer is auto-unboxed, so a null argument throws NullPointerException; a non-null one
     * goes through setCSweepinterval and sets bit 3.
     */
    public void setSweepInterval(Integer sweepInterval) {
        setCSweepinterval(sweepInterval);
    }

    /**
     * Never null: returns a read-only view, or a new mutable empty list when connprops is unset.
     */
    public Collection getCustomProperties() {
        if (connprops != null) {
            return Collections.unmodifiableCollection(connprops);
        }
        return new ArrayList();
    }

    @Override
    public Object clone() {
        ConnectorDto obj = null;

        try {
            // A CloneNotSupportedException is swallowed and leaves null as the result.
            obj = (ConnectorDto) super.clone();

        } catch (CloneNotSupportedException ex) {
        }

        return obj;
    }

    public List getConnprops() {
        return connprops;
    }

    public void setConnprops(List connprops) {
        this.connprops = connprops;
    }

    public int getProtocolType() {
        return this.getCProtocol();
    }

    public void setProtocolType(int type) {
        // Goes through setCProtocol, so bit 2 is set just as for a direct call.
        this.setCProtocol(type);
    }

    public String getUId() {
        return getCUid();
    }

    /**
     * The name match ignores case and returns the first matching property's value, or null when
     * none matches; each element must implement CustomProperty.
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
}
