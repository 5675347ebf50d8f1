package com.ibm.rtc.gateway.service.bo;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandlerType;
import com.ibm.rtc.gateway.exception.ConfigTransactionException;
import com.ibm.rtc.gateway.service.dao.DaoFactory;
import com.ibm.rtc.gateway.service.dao.HandpropDao;
import com.ibm.rtc.gateway.service.dao.MessageHandlerDao;
import com.ibm.rtc.gateway.service.dto.HandpropDto;
import com.ibm.rtc.gateway.service.dto.MsghandlerDto;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Business object for one message handler; each instance holds one dto and the pending changes to
 * it, so an instance is not meant to be shared between concurrent edits.
 */
public class MessageHandlerBo extends BaseTransactionBo {

	private static String _classname = MessageHandlerBo.class.getName();

	private static final Logger _logger = Logger.getLogger(_classname,
			LoggerMultiLangUtil.getRsrcBundleName(MessageHandlerBo.class));

	private MsghandlerDto _dto;

	/**
	 * Represents updates of the values of the message handler. Update will not
	 * operate if this field is <code>false</code>. Bit mappings are: 0 -
	 * Message Handler, 1 - Custom Properties
	 */
	private final BitSet _updateMethodBits = new BitSet(2);

	private Set addedProperties;

	private Set removedProperties;

	/**
	 * This shared instance is only used for lookups; PluginRegistryListener creates a fresh
	 * instance for every insert or delete, because the dto and the pending changes live in
	 * instance fields.
	 */
	private static MessageHandlerBo _instance = new MessageHandlerBo();

	/**
	 * Return the shared MessageHandlerBo instance.
	 * 
	 * @return MessageHandlerBo the shared instance
	 */
	public static MessageHandlerBo getInstance() {
		return _instance;
	}

	/**
	 * Calls getByName on the Dao.
	 * 
	 * @param name
	 *            - name of requested message handler.
	 * @return MessageHandler requested message handler
	 */
	public MessageHandler getMessageHandlerByName(String name) {
		return DaoFactory.getInstance().getMessageHandlerDao().getByName(name);
	}

	/**
	 * Calls getByPluginID on the Dao.
	 * 
	 * @param pluginID
	 *            - pluginID of requested message handler.
	 * @return MessageHandler requested message handler
	 */
	public MessageHandler getMessageHandlerByPluginID(String pluginID) {
		return DaoFactory.getInstance().getMessageHandlerDao()
				.getByPluginID(pluginID);
	}

	/**
	 * Calls getMessagehandlers on the Dao.
	 * 
	 * @return Collection the message handlers
	 */
	public static Collection getOrderedHandlers() {

		return DaoFactory.getInstance().getMessageHandlerDao()
				.getMessagehandlers();
	}

	/**
	 * Create a new, empty, message handler.
	 * 
	 */
	public void create() {
		_dto = new MsghandlerDto();
		_dto.setNew(true);
	}

	/**
	 * Create an message handler representing the already persisted
	 * configuration.
	 * 
	 * @param messageHandler
	 *            The dto with data that will be represented
	 */
	public void create(MessageHandler messageHandler) {
		// The caller's object is cloned, so setters called on this bo do not change the handler
		// passed in until the change is persisted.
		_dto = (MsghandlerDto) ((MsghandlerDto) messageHandler).clone();
		_dto.setNew(false);
	}

	/**
	 * Return the message handler
	 * 
	 * @return MessageHandler The message handler controlled by this bo.
	 */
	public MessageHandler getMessageHandler() {

		return _dto;
	}

	/**
	 * Set the name property
	 * 
	 * @param name
	 *            Name of message handler
	 */
	public void setName(String name) {
		_dto.setName(name);
		_updateMethodBits.set(0, true);
	}

	/**
	 * Set the priority property
	 * 
	 * @param priority
	 *            Priority of message handler
	 */
	public void setPriority(int priority) {
		_dto.setPriority(priority);
		_updateMethodBits.set(0, true);
	}

	/**
	 * Set the is mandatory property
	 * 
	 * @param isMandatory
	 *            Is mandatory property of message handler
	 */
	public void setIsMandatory(boolean isMandatory) {
		int isMandatoryValue = 0;
		if (isMandatory)
			isMandatoryValue = 1;
		_dto.setHandRequired(isMandatoryValue);
		_updateMethodBits.set(0, true);
	}

	/**
	 * Set the message handler type property
	 * 
	 * @param messageHandlerType
	 *            Message handler type of message handler. See
	 *            MessageHandlerType.
	 */
	public void setMessageHandlerType(
			MessageHandlerType messageHandlerType) {
		// Type and implementation class set the handler update bit, so update() writes the
		// handler row.
		_dto
				.setType(messageHandlerType
						.getType());
		_updateMethodBits.set(0, true);
	}

	/**
	 * Set the implementation class property
	 * 
	 * @param implClass
	 *            Implementation class of message handler
	 */
	public void setImplClass(String implClass) {
		_dto.setImplClass(implClass);
		_updateMethodBits.set(0, true);
	}

	/**
	 * Set the plug in id property
	 * 
	 * @param pluginId
	 *            Plug in id of message handler
	 */
	public void setPluginId(String pluginId) {

		_dto.setPluginID(pluginId);
		_updateMethodBits.set(0, true);
	}

	/**
	 * Set the is enabled property
	 * 
	 * @param isEnabled
	 *            If the message handler is enabled.
	 */
	public void setEnabled(boolean isEnabled) {
		if (isEnabled)
			_dto.setHandEnabled(1);
		else
			_dto.setHandEnabled(0);
		_updateMethodBits.set(0, true);
	}

	/**
	 * Put the list of CustomPropertys into the message handler dto
	 * 
	 * @param customPropertys
	 *            CustomPropertys to insert
	 */
	public void putCustomProperties(Collection customPropertys) {

		if (customPropertys != null) {

			// Added properties accumulate across calls; a second call adds to the same set rather
			// than replacing it.
			if (addedProperties == null)
				addedProperties = new HashSet();

			for (Iterator it = customPropertys.iterator(); it.hasNext();) {
				CustomProperty currentProperty = (CustomProperty) it.next();

				HandpropDto handpropDto = getHandpropDto(currentProperty);
				// A property with no match among the dto's current handprops is created as new and
				// later inserted; a matching one is changed in place and later updated.
				if (handpropDto == null) {

					/*
					 * We are adding a new custom property
					 */
					handpropDto = getNewHandproDto(currentProperty);
				} else {

					/*
					 * We are updating value/description or required of an
					 * existing property
					 */

					handpropDto.setNew(false);
					handpropDto.setValue(currentProperty.getValue());
					handpropDto.setDescription(currentProperty.getDescription());
					handpropDto.setRequired(currentProperty.isRequired());
				}

				addedProperties.add(handpropDto);
			}

			// The bit is set even for an empty collection, so update() then opens a transaction
			// with nothing to write for properties.
			_updateMethodBits.set(1, true);
		}
	}

	/**
	 * Remove a set of CustomPropertys from the message handler dto.
	 * 
	 * @param customPropertys
	 *            CustomPropertys to remove
	 */
	public void removeCustomProperties(Collection customPropertys) {

		if (customPropertys != null) {
			// Unlike the added set, this set is replaced on every call, so only the most recent
			// call's removals take effect.
			removedProperties = new HashSet();
			for (Iterator it = customPropertys.iterator(); it.hasNext();) {
				CustomProperty currentProperty = (CustomProperty) it.next();

				HandpropDto hpdto = getHandpropDto(currentProperty);
				// Properties not already on the handler are silently ignored, since there is no
				// row to remove.
				if (hpdto != null) {

					hpdto.setNew(false);
					removedProperties.add(hpdto);

				}
			}
			_updateMethodBits.set(1, true);
		}
	}

	/**
	 * Insert a message handler along with its related configuration manager.
	 * 
	 * @throws ConfigTransactionException
	 */
	public void insert() throws ConfigTransactionException {

		try {
			startTransaction();

			DaoFactory daoFactory = DaoFactory.getInstance();

			/*
			 * Link the message handler to the configuration manager.
			 */
			String cmUid = daoFactory.getCMDao().get().getUId();
			// The handler must be linked to the configuration manager before its own insert.
			_dto.setCmUid(cmUid);

			/*
			 * Get the custom properties
			 */
			if (addedProperties != null) {
				List handpropertiesList = new ArrayList();
				handpropertiesList.addAll(addedProperties);
				_dto.setHandprops(handpropertiesList);
			}

			MessageHandlerDao messagehandlerDao = daoFactory
					.getMessageHandlerDao();
			// The handler is inserted before its properties, because each property needs the
			// handler's uid, read right after this insert.
			messagehandlerDao.insert(_dto);

			if (addedProperties != null) {
				HandpropDao handpropDao = daoFactory.getHandpropDao();
				for (Iterator it = addedProperties.iterator(); it.hasNext();) {
					HandpropDto currentProperty = (HandpropDto) it.next();
					currentProperty.setHandUid(_dto.getUId());

					handpropDao.insert(currentProperty, false, true);
				}
			}

			commit();
		} catch (Exception ex) {
			rollback();
			_logger.log(Level.SEVERE, _classname, ex);
			throw new ConfigTransactionException(ex);
		}
	}

	/**
	 * Update the specified message handler in the database.
	 * 
	 * @throws ConfigTransactionException
	 */
	public void update() throws ConfigTransactionException {
		if (!_updateMethodBits.get(0) && !_updateMethodBits.get(1))
			return;

		try {
			startTransaction();

			DaoFactory daoFactory = DaoFactory.getInstance();
			/*
			 * The custom property changes are auto-committed only when the
			 * message handler dto itself is not updated as well.
			 */
			boolean autocommit = true;

			// Properties are written before the handler row; when both changed, autocommit is
			// false so all writes commit or roll back together.
			if (_updateMethodBits.get(1)) {
				if (_updateMethodBits.get(0))
					autocommit = false;
				HandpropDao handpropDao = daoFactory.getHandpropDao();
				if (addedProperties != null) {
					for (Iterator iterator = addedProperties.iterator(); iterator
							.hasNext();) {
						HandpropDto currentProperty = (HandpropDto) iterator
								.next();
						// Only properties built by putCustomProperties for names not yet on the
						// handler are marked new and get the handler uid; existing ones keep
						// theirs.
						if (currentProperty.isNew()) {
							currentProperty.setHandUid(_dto.getUId());
							handpropDao.insert(currentProperty, autocommit,
									true);
						} else {
							handpropDao.update(currentProperty, autocommit,
									true);
						}
					}
				}

				if (removedProperties != null) {
					for (Iterator iterator = removedProperties.iterator(); iterator
							.hasNext();) {
						HandpropDto currentProperty = (HandpropDto) iterator
								.next();
						handpropDao.remove(currentProperty, autocommit, true);
					}
				}
			}

			if (_updateMethodBits.get(0)) {
				MessageHandlerDao messagehandlerDao = daoFactory
						.getMessageHandlerDao();
				messagehandlerDao.update(_dto);
			}

			commit();
		} catch (Exception ex) {
			rollback();
			_logger.log(Level.SEVERE, _classname, ex);
			throw new ConfigTransactionException(ex);
		}
	}

	/**
	 * Delete the specified message handler from the database.
	 * 
	 * @throws ConfigTransactionException
	 */
	public void delete() throws ConfigTransactionException {

		String uid = null;
		try {
			startTransaction();
			DaoFactory daoFactory = DaoFactory.getInstance();

			/*
			 * First delete the Handprop associated with the handler in the
			 * database.
			 */
			if (_dto.getCustomProperties() != null) {
				HandpropDao handpropDao = daoFactory.getHandpropDao();
				Collection handpropList = _dto.getCustomProperties();
				for (Iterator hpList = handpropList.iterator(); hpList
						.hasNext();) {
					HandpropDto dto = (HandpropDto) hpList.next();
					handpropDao.remove(dto, false, true);

				}
			}
			/*
			 * Then delete the Msghandler in the database.
			 */
			MessageHandlerDao messagehandlerDao = daoFactory
					.getMessageHandlerDao();
			// The uid is kept outside the try block so the failure log can name which handler
			// failed to delete.
			uid = _dto.getUId();
			messagehandlerDao.removeByUid(_dto.getUId());

			commit();
		} catch (Exception ex) {
			rollback();
			_logger.log(Level.SEVERE, _classname, ex);
			// Logged with a message key and the uid as parameter, resolved through the resource
			// bundle given to this logger.
			_logger.log(Level.SEVERE, "err.bo.delete", new String[] { uid });
			throw new ConfigTransactionException(ex);
		}
	}

	/*
	 * Utilities
	 */

	private HandpropDto getHandpropDto(CustomProperty currentProperty) {
		HandpropDto hpdto = null;
		List hp = _dto.getHandprops();
		if (hp != null) {
			Iterator hpdtoIt = hp.iterator();
			while (hpdtoIt.hasNext() && hpdto == null) {
				HandpropDto thisone = (HandpropDto) hpdtoIt.next();
				// Matching relies on HandpropDto.equals accepting a CustomProperty; the first
				// match wins.
				if (thisone.equals(currentProperty))
					hpdto = thisone;
			}
		}
		return hpdto;
	}

	private HandpropDto getNewHandproDto(CustomProperty currentProperty) {
		HandpropDto newProp = new HandpropDto();
		newProp.setName(currentProperty.getName());
		newProp.setValue(currentProperty.getValue());
		newProp.setDescription(currentProperty.getDescription());
		newProp.setRequired(currentProperty.isRequired());
		newProp.setNew(true);

		return newProp;
	}

}
