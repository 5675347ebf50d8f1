package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.exception.InvalidCustomPropertyNameException;
import com.ibm.rtc.gateway.admin.model.CustomProperty;
import com.ibm.rtc.gateway.admin.service.RTCAdminMarkers;
import com.ibm.rtc.gateway.admin.util.AdminUtil;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Simplify other implementation classes custom properties support.
 */
public abstract class CustomPropertiesSupport extends JMXRemotableSupport implements RTCAdminMarkers.UIDAble, RTCAdminMarkers.CustomPropertyAble {
	/**
	 * Registered once in the constructor, so every subclass saves its properties together with
	 * itself.
	 */
	private final JMXRemotableList properties = new JMXRemotableList();
	
	public CustomPropertiesSupport() {
		addSubElement2Save(properties);
		// Each instance receives a fresh generated uid at construction. setUid also calls
		// saveSelf.
		setUid(AdminUtil.generateUid());
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.admin.service.RTCAdminMarkers.UIDAble#getUid()
	 */
	public String getUid() {
		return (String)getData(JMXDataKeys.DATAKEY_UID);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.admin.service.RTCAdminMarkers.UIDAble#setUid(java.lang.String)
	 */
	public void setUid(String uid) {
		putData(JMXDataKeys.DATAKEY_UID, uid);
		saveSelf();
	}
	
	/**
	 * Adds a custom property to the list, replacing one with the same identifier.
	 * @param property The property to add.
	 * @throws RemoteException 
	 */
    public void addCustomProperty(CustomProperty property) throws RemoteException {
    	// Matches by uid rather than by name, so adding a property whose uid already exists
    	// replaces the old one. The replacement moves to the end of the list.
    	int index = getPropertyIndex(property.getUid());
    	if(index > -1) {
    		properties.remove(index);
    	}
    	properties.add(property);
		// Gives the new property this object's save flag so that its own setters save under the
		// same rules.
		if(property instanceof CustomPropertyImpl) {
			((CustomPropertyImpl)property).setSaveSelfFlag(getSaveSelfFlag());
		}
		saveSelf();
    }
    
    /**
     * Get a list of the custom properties that are set.
     * @return List of CustomProperty objects.
     * @throws RemoteException 
     */
    public List getCustomProperties() throws RemoteException {
    	return properties;
    }
    
    /**
     * Get a custom property object based on the supplied identifier.
     * @param name The identifier string of the custom property to retrieve.
     * @return The custom property configuration object that matches the identifier supplied.
     * @throws InvalidCustomPropertyNameException The identifier does not match any of the custom properties.
     * @throws RemoteException 
     */
    public CustomProperty getCustomProperty(String name) throws RemoteException, InvalidCustomPropertyNameException {
        // Despite the parameter name, the lookup is by uid, not by property name.
        int index = getPropertyIndex(name);
        if(index != -1) {
            return (CustomProperty)properties.get(index);
        } else {
            throw new InvalidCustomPropertyNameException();
        }
    }
    
    /**
     * Remove a custom property based on the supplied identifier
     * @param name The identifier string of the custom property to remove
     * @throws InvalidCustomPropertyNameException The identifier does not match any of the custom properties.
     * @throws RemoteException 
     */
    public void removeCustomProperty(String name) throws RemoteException, InvalidCustomPropertyNameException {
        int index = getPropertyIndex(name);
        if(index != -1) {
            CustomProperty prop = (CustomProperty)properties.get(index);
            properties.remove(index);
            saveSelf();
        } else {
            throw new InvalidCustomPropertyNameException();
        }
    }
    
    /**
     * Given a property identifier, return its index in the properties List.
     * @param name The property identifier to search for.
     * @return The index in the List of the matching property, or -1 if it is not found.
     * @throws RemoteException 
     */
    protected int getPropertyIndex(String name) throws RemoteException {
        if(name != null && properties != null) {
            for(int i=0; i<properties.size(); i++) {
                if(name.equals(((CustomProperty)properties.get(i)).getUid())){
                    return i;
                }
            }
        }
        return -1;
    }
}
