package com.ibm.rtc.gateway.admin.mbean;

import com.ibm.rtc.gateway.admin.exception.SaveException;

import java.rmi.RemoteException;

import javax.management.ObjectName;

/**
 * <p>
 * JMXRemotable interface.
 * </p>
 * 
 */
public interface JMXRemotable {

    /**
     * Key under which the WebSphere cell is passed; the value is the fully qualified constant
     * name, so it cannot clash with short property names used elsewhere.
     */
    public static final String PROP_WEBSPHERE_CELL = "com.ibm.rtc.gateway.admin.mbean.JMXRemotable.PROP_WEBSPHERE_CELL"; //$NON-NLS-1$

    /**
     * If remotable is not enabled. Calling {@link #save()} will not propagate configuration change
     * 
     * @param flag <code>true</code> for remotable enabled <code>false</code> for remotable disabled
     */
    void setRemotableEnabled(boolean flag);

    /**
     * 
     * @return <code>true</code> if remotable enabled, otherwise <code>false</code>
     */
    boolean isRemotableEnabled();

    /**
     * 
     * @return remotable flag, it is used to decide if the configuration will be remoted exported
     * @see {@link JMXRemotableFlag}
     */
    JMXRemotableFlag getRemotableFlag();

    /**
     * @param flag
     * 
     * @throws IllegalArgumentException
     */
    void setRemotableFlag(JMXRemotableFlag flag) throws IllegalArgumentException;

    /**
     * 
     * @throws RemoteException
     * @throws SaveException
     * @see #getRemotableFlag()
     * @see #save(Object, ObjectName)
     */
    void save() throws RemoteException, SaveException;

    /**
     * 
     * @param path
     *        the path to put remoted XML resources.
     * @see #getRemotableFlag()
     * @throws RemoteException
     * @throws SaveException
     */
    void save(Object path, ObjectName objName) throws RemoteException, SaveException;

}
