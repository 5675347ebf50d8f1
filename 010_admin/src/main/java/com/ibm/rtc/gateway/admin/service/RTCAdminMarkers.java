/*
 * Groups small mix-in interfaces that admin model types can implement to expose a uid, a name or a
 * named set of custom properties. Every method declares RemoteException, so implementations may be
 * remote objects.
 */
package com.ibm.rtc.gateway.admin.service;

import com.ibm.rtc.gateway.admin.model.CustomProperty;

public interface RTCAdminMarkers
{
  public interface UIDAble
  {
    /**
     * uid of the admin model object
     */
    public String getUid() throws java.rmi.RemoteException;
    
    public void setUid(String uid) throws java.rmi.RemoteException;
  }

  public interface NameAble
  {
    /**
     * name of the object
     */
    public String getName() throws java.rmi.RemoteException;

    public void setName(String name) throws java.rmi.RemoteException;
  }

  public interface CustomPropertyAble
  {
    /**
     * Custom properties are looked up and removed by name.
     */
    public void addCustomProperty(CustomProperty customProp) throws java.rmi.RemoteException;
    
    /**
     * Returns a raw List whose element type is not declared here, although addCustomProperty only
     * accepts CustomProperty values.
     */
    public java.util.List getCustomProperties() throws java.rmi.RemoteException;

    /**
     * A name that cannot be resolved is reported through the checked
     * InvalidCustomPropertyNameException rather than a null result.
     */
    public CustomProperty getCustomProperty(String name) throws java.rmi.RemoteException, com.ibm.rtc.gateway.admin.exception.InvalidCustomPropertyNameException;

    public void removeCustomProperty(String name) throws java.rmi.RemoteException, com.ibm.rtc.gateway.admin.exception.InvalidCustomPropertyNameException;
  }
}
