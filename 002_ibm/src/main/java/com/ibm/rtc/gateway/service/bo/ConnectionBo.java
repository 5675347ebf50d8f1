/*
 * Stages edits to one connection record and its name-keyed custom properties, then writes them
 * through the DAOs that DaoFactory supplies. A ConnectionBo is built by one of the create
 * factories, changed through its setters, and then saved with save or removed with delete. Each
 * setter changes the held ConnectionDto at once and records only which kind of change happened, in
 * a two-bit set. save reads those bits to choose insert, update or no write for the connection
 * row, and to decide whether to process the staged property additions and removals.
 */
package com.ibm.rtc.gateway.service.bo;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.ConnectionType;
import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;
import com.ibm.rtc.gateway.exception.DaoException;
import com.ibm.rtc.gateway.service.dao.ConnectionDao;
import com.ibm.rtc.gateway.service.dao.ConnpropDao;
import com.ibm.rtc.gateway.service.dao.DaoFactory;
import com.ibm.rtc.gateway.service.dto.ConnectionDto;
import com.ibm.rtc.gateway.service.dto.ConnpropDto;
import com.ibm.rtc.gateway.service.dto.ProviderDto;
import com.ibm.workplace.db.persist.MappingException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionBo
{
	private ConnectionDto _dto;
	/**
	 * Bit 0 marks a change to the connection's own fields and bit 1 marks staged property
	 * additions or removals. Neither bit is cleared after save.
	 */
	private final BitSet updateMethodBits = new BitSet(2);
	private static String _classname = ConnectionBo.class.getName(); 
	private static final Logger _logger = Logger.getLogger(_classname, LoggerMultiLangUtil.getRsrcBundleName(ConnectionBo.class));;
	
	/**
	 * Both fields hold the caller's collections as passed. removedProperties is shrunk by
	 * getRemovedDtos as names are matched.
	 */
	private Collection addedProperties;
	private Collection removedProperties;

	public static ConnectionBo create()
	{
		ConnectionBo bo = new ConnectionBo();
		bo._dto = new ConnectionDto();
		bo._dto.setNew(true);
		return bo;
	}
	
	/**
	 * The given server must be a ConnectionDto. This works on a clone of it whose property list is
	 * replaced by clones of each ConnpropDto, so setters change the clone. The result is marked
	 * not new, so save updates rather than inserts.
	 */
	public static ConnectionBo create(RTCServer connection)
	{
		ConnectionDto dto = (ConnectionDto)connection;
		ConnectionBo bo = new ConnectionBo();
		bo._dto = (ConnectionDto)dto.clone();
		bo._dto.setNew(false);
		
		Collection connpropDtos = dto.getCustomProperties();
		if (null != connpropDtos)
		{
			List clones = new ArrayList();
			for (Iterator iter = connpropDtos.iterator(); iter.hasNext();)
				clones.add(((ConnpropDto)iter.next()).clone());
			bo._dto.setConnprops(clones);
		}
		return bo;
	}
	
	/**
	 * Returns a fresh DTO marked new; it is not attached to this object and does not change its
	 * state.
	 */
	public ConnectionDto createNew()
	{
		ConnectionDto dto = new ConnectionDto();
		dto.setNew(true);
		return dto;
	}
	
	/**
	 * dto must have a non-null custom property collection, because its size is read before the
	 * loop.
	 */
	public ConnectionDto createForUpdate(ConnectionDto dto)
	{
		ConnectionDto newDto = null;
		newDto = (ConnectionDto)dto.clone();
		Collection connpropDtos = dto.getCustomProperties();
		List clones = new ArrayList(connpropDtos.size());
		for (Iterator iter = connpropDtos.iterator(); iter.hasNext();)
			clones.add(((ConnpropDto)iter.next()).clone());
		
		return newDto;
	}
	
	public void setName(String name)
	{
		_dto.setName(name);
		updateMethodBits.set(0, true);
	}
	
	public void setPort(int port)
	{
		_dto.setPort(port);
		updateMethodBits.set(0, true);
	}
	
	public void setTransport(int transport)
	{
		_dto.setConnTransport(transport);
		updateMethodBits.set(0, true);
	}

	public void setHostAddress(String addr)
	{
		_dto.setHostAddress(addr);
		updateMethodBits.set(0, true);
	}

	public void setAuthAlias(String alias)
	{
		_dto.setAuthAlias(alias);
		updateMethodBits.set(0, true);
	}
	
	/**
	 * A null type is ignored and leaves bit 0 unchanged.
	 */
	public void setConnectionType(ConnectionType type)
	{
		if(type==null) return;
		_dto.setConnType(type.getType());
		updateMethodBits.set(0, true);
	}
	
	/**
	 * Stores the collection for save to match by name against the current properties; a later call
	 * replaces the earlier collection rather than merging with it.
	 */
	public void addCustomProperties(Collection props)
	{
		addedProperties = props;
		updateMethodBits.set(1, true);
	}

	public void putCustomProperties(Collection props)
	{
		if (props!=null && props.size() !=0)
		{
			Iterator iterator = props.iterator();
			while (iterator.hasNext()) {
				CustomProperty customProperty = (CustomProperty)iterator.next();
				
			}
		}
		
	}

	
	/**
	 * Entries are matched by name during save, and matched entries are taken out of this
	 * collection through its iterator, so the collection must support removal.
	 */
	public void removeCustomProperties(Collection props)
	{
		removedProperties = props;
		updateMethodBits.set(1, true);
	}
	/**
	 * The provider must already carry a UID, or IllegalStateException is thrown. Bit 0 is not set
	 * here, so for an existing connection the provider UID reaches the database only if another
	 * setter also ran before save.
	 */
	void setProvider(ProviderDto provider)
	{
		if (provider.getProvUid() == null)
			throw new IllegalStateException("Coding error: Provider needs to be saved first.");
		_dto.setProvUid(provider.getProvUid());
	}
	
	public RTCServer getConnection()
	{
		return _dto;
	}
	
	public void save() throws Exception
	{
		
		ConnectionDao dao = DaoFactory.getInstance().getConnectionDao();
		
		// A new DTO is always inserted; an existing one is updated only when bit 0 is set, so a
		// change to properties alone touches only the property table.
		if(_dto.isNew()) {
			dao.insert(_dto, false, true);
		}else if(updateMethodBits.get(0)){
			dao.update(_dto, false, true);
		}
		
		if (updateMethodBits.get(1))
		{
			ConnpropDao propDao = DaoFactory.getInstance().getConnpropDao();
			// getConnpropDto turns each added property into a ConnpropDto. A name match against
			// the current list reuses and updates that entry; otherwise a new entry is inserted.
			if (addedProperties != null)
			{
				CustomProperty property = null;
				ConnpropDto propDto = null;
				for (Iterator iter = addedProperties.iterator(); iter.hasNext();)
				{
					property = (CustomProperty)iter.next();
					propDto = getConnpropDto(property);
					if (propDto.isNew())
						propDao.insert(propDto, false, true);
					else
						propDao.update(propDto, false, true);
				}
			}
			
			if (removedProperties != null)
			{
				// Only properties already on the connection are deleted; requested names with no
				// match are skipped and stay in removedProperties.
				Collection toBeRemoved  = getRemovedDtos();
				CustomProperty property = null;
				for (Iterator iter = toBeRemoved.iterator(); iter.hasNext();)
				{
					property = (CustomProperty)iter.next();
					propDao.remove(property, false, true);
				}
				//remove deleted
				Collection dtos = _dto.getConnprops();
				// Drops the deleted entries from the in-memory list, so later lookups by
				// getExisting no longer find them.
				if (null != dtos)
					dtos.removeAll(toBeRemoved);
			}
		}
		
	}

	/**
	 * Nothing is removed when the connection has no property collection; database errors are
	 * logged and rethrown.
	 */
	public void delete() throws DaoException
	{
		if (_dto.getCustomProperties() != null)
		{
			try {
				ConnectionDao daoConn = DaoFactory.getInstance().getConnectionDao();
				ConnpropDao daoProp = DaoFactory.getInstance().getConnpropDao();
				
				// Each custom property is removed one at a time before the connection row is
				// removed by its UID.
				for (Iterator iter = _dto.getCustomProperties().iterator(); iter.hasNext();)
					daoProp.remove((CustomProperty)iter.next());
				daoConn.removeByUid(_dto.getUId());
			} catch (MappingException e) {
				_logger.log(Level.SEVERE, "err.bo.delete", new String[]{_dto.getUId()});
				throw new DaoException(e);
			} catch (SQLException e) {
				_logger.log(Level.SEVERE, "err.bo.delete", new String[]{_dto.getUId()});
				throw new DaoException(e);
			}
		}
	}
	
	/**
	 * Copies name, value, description and required flag onto either the matching existing
	 * ConnpropDto, changed in place and marked not new, or a fresh one marked new. The connection
	 * UID is set in both cases.
	 */
	private ConnpropDto getConnpropDto(CustomProperty property)
	{
		ConnpropDto dto = getExisting(property);
		if (null == dto)
		{
			dto = new ConnpropDto();			
			dto.setNew(true);
		}else
			dto.setNew(false);
		dto.setName(property.getName());
		dto.setValue(property.getValue());
		dto.setConnUid(_dto.getConnUid());
		dto.setDescription(property.getDescription());
		dto.setRequired(property.isRequired());
		return dto;
	}
	
	/**
	 * Linear scan by exact, case-sensitive name; the first match wins and is cast to ConnpropDto.
	 * The current property collection must not be null.
	 */
	private ConnpropDto getExisting(CustomProperty property)
	{
		for (Iterator iter = _dto.getCustomProperties().iterator(); iter.hasNext();)
		{
			CustomProperty prop = (CustomProperty)iter.next();
			if(prop.getName().equals(property.getName()))
				return (ConnpropDto)prop;
		}
		
		return null;
	}
	
	/**
	 * Pairs each current property with the first staged removal of the same name and deletes that
	 * entry from removedProperties, so one request removes at most one property. Example: current
	 * {a, b, c} with staged {b, x} returns [b] and leaves {x} staged.
	 */
	private Collection getRemovedDtos()
	{
		Collection removed = new ArrayList();
		for (Iterator iter = _dto.getCustomProperties().iterator(); iter.hasNext();)
		{
			CustomProperty prop = (CustomProperty)iter.next();
			CustomProperty removing = null;
			for (Iterator iterator = removedProperties.iterator(); iterator.hasNext();)
			{
				removing = (CustomProperty)iterator.next();
				if (removing.getName().equals(prop.getName()))
				{
					removed.add(prop);
					iterator.remove();
					break;
				}
				
			}
		}
		
		return removed;
	}
}
