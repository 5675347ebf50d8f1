/*
 * Message handler model object whose setters store a value and then call saveSelf(), so a later
 * save sends one updateMessageHandler operation. The operation is built in getSelfSaveOperation
 * when the save runs and carries this object, so every field set before save goes out together in
 * a single update.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerTypeException;
import com.ibm.rtc.gateway.admin.model.MessageHandler;
import com.ibm.rtc.gateway.admin.model.MessageHandlerType;
import com.ibm.rtc.gateway.admin.service.RTCAdminMarkers;

import java.rmi.RemoteException;

/**
 * <code>MessageHandlerImpl</code>
 *
 */
public class MessageHandlerImpl extends CustomPropertiesSupport implements MessageHandler, RTCAdminMarkers.NameAble {
	private String _name = "";
	private int _order = 0;
	private boolean _mandatory = false;
	private MessageHandlerType type = MessageHandlerType.EVENT_LOGGER;
	private String j2EEName = "";
	private String description = "";
	private boolean enabled = true;
	
	/**
	 * <code>MessageHandlerImpl<code>
	 */
	public MessageHandlerImpl() {
		super();
		
		_order = 0;
	}
    
    public String getName() {
        return this._name;
    }

    public void setName(String name) {
        this._name = name;
        // Marking after the assignment sets the self-save flag even when the value is unchanged;
        // every setter below follows the same pattern.
        saveSelf();
    }
    
    public void setMandatory(boolean mandatory) {
        this._mandatory = mandatory;
        saveSelf();
    }
    
    public boolean isMandatory() {
        return this._mandatory;
    }

    public void setDescription(String description) throws RemoteException {
        this.description = description;
        saveSelf();
    }

    public String getDescription() {
        return this.description;
    }

    public String getJ2EEName() {
        return this.j2EEName;
    }

    public void setJ2EEName(String value) {
        this.j2EEName = value;
        saveSelf();
    }

    public int getOrder() {
        return this._order;
    }

    public void setOrder(int value) {
        this._order = value;
        saveSelf();
    }

    public boolean isEnabled() throws RemoteException {
        return this.enabled;
    }

    public void setEnabled(boolean value) throws RemoteException {
        this.enabled = value;
        saveSelf();
    }

    public MessageHandlerType getType() throws RemoteException {
        return this.type;
    }

    public void setType(MessageHandlerType value) throws RemoteException,InvalidMessageHandlerTypeException {
        this.type = value;
        saveSelf();
    }

	/**
	 * @see com.ibm.rtc.gateway.admin.service.pojoimpl.JMXRemotableSupport#getSelfSaveOperation()
	 */
	protected Operation getSelfSaveOperation() {
		// The name resolves to updateMessageHandlerJavaObj, and because the MessageHandler type
		// name lies in the admin model package, this object is converted to a Map before the MBean
		// call. If that call throws, the flag stays set, since it is cleared only after the
		// operation returns.
		return new Operation("updateMessageHandler" , 
				new String[] { MessageHandler.class.getName(),
				}
		, new Object[] { this,
				}
	);
	}
}
