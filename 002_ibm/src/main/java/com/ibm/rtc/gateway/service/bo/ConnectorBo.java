/*
 * Stages edits to a protocol connector and its custom properties, and writes them in transactions
 * provided by BaseTransactionBo. It also keeps a static lookup of loaded connectors by protocol
 * type. One shared instance from getInstance holds the working DTO, so all callers share that
 * state. A create method must run before any setter, staging method, insert, update or delete.
 * Each persistence method starts a transaction, runs its DAO calls and commits; on any exception
 * it rolls back, logs, and throws ConfigTransactionException wrapping the cause.
 */
package com.ibm.rtc.gateway.service.bo;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.PConnector;
import com.ibm.rtc.gateway.exception.ConfigTransactionException;
import com.ibm.rtc.gateway.service.dao.ConnectorpropDao;
import com.ibm.rtc.gateway.service.dao.DaoFactory;
import com.ibm.rtc.gateway.service.dto.ConnectorDto;
import com.ibm.rtc.gateway.service.dto.CpropDto;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectorBo extends BaseTransactionBo
{
	private static String _classname = ConfigBo.class.getName(); 
	private static final Logger _logger = Logger.getLogger(_classname, LoggerMultiLangUtil.getRsrcBundleName(ConnectorBo.class));	
	
	/**
	 * Eagerly created singleton; every caller of getInstance works on the same _dto and staged
	 * property sets.
	 */
	private static ConnectorBo _instance = new ConnectorBo();	
	/**
	 * Field setters set bit 0 and property staging sets bit 1; insert, update and delete do not
	 * read either bit.
	 */
	private final BitSet _updateMethodBits = new BitSet(2);
	private ConnectorDto _dto;
	private Set addedProperties; 
	private HashSet removedProperties;
	/**
	 * Filled only by load; calling getByProtocol before the first load throws
	 * NullPointerException.
	 */
	private static Hashtable byProtocol;

	public static ConnectorBo getInstance()
	{
		return _instance;
	}
	
	/**
	 * Starts a new connector and clears any property sets staged for the previous one.
	 */
	public void create()
	{
		_dto = new ConnectorDto();
		_dto.setNew(true);
		addedProperties = null;
		removedProperties = null;
	}
	
	public PConnector getProtocolConnector()
	{
		return _dto;
	}
	/**
	 * The given connector must be a ConnectorDto. This works on a clone of it, with the property
	 * list replaced by clones of each CpropDto, marks it not new and clears staged property sets.
	 */
	public void create(PConnector pConnector)
	{
		ConnectorDto dto = (ConnectorDto)pConnector;
		_dto = (ConnectorDto)dto.clone();
		_dto.setNew(false);
		addedProperties = null;
		removedProperties = null;
		
		Collection cDtos = dto.getCustomProperties();
		if (null != cDtos)
		{
			List clones = new ArrayList(cDtos.size());
			for (Iterator iter = cDtos.iterator(); iter.hasNext();)
				clones.add(((CpropDto)iter.next()).clone());
			
			_dto.setConnprops(clones);
		}
	}
 
	public void setConnectorClass(String clas)
	{
		_dto.setConnectorClass(clas);
		_updateMethodBits.set(0, true);
		
	}
	public void setName(String name)
	{
		_dto.setName(name);
		_updateMethodBits.set(0, true);
	}
	
	public void setProtocolType(int type)
	{
		_dto.setProtocolType(type);
		_updateMethodBits.set(0, true);
	}
	
	public void setSweepInterval(int interval)
	{
		_dto.setCSweepinterval(interval);
		_updateMethodBits.set(0, true);
	}	

	/**
	 * Each element must be this package's CustomProperty. getCpropDto matches it against the
	 * current list: a match is reused and marked not new, otherwise a new CpropDto is created
	 * under its name. Value, description and required flag are then copied in both cases. Any
	 * earlier staged set is replaced, and null leaves everything unchanged.
	 */
	public void putCustomProperties(Collection props)
	{
		if (props!=null )
		{
			addedProperties = new HashSet();
			
			CustomProperty c = null;
			CpropDto dto = null;
			for (Iterator iter = props.iterator(); iter.hasNext();)
			{
				c = (CustomProperty)iter.next();
				dto = getCpropDto(c);
				if (null != dto)
				{
					dto.setNew(false);
					addedProperties.add(dto);
				}else
				{
					dto = getNewCproDto(c);
					addedProperties.add(dto);
				}
				
				dto.setValue(c.getValue());
				dto.setDescription(c.getDescription());
				dto.setRequired(c.isRequired());
			}	
			
			_updateMethodBits.set(1, true);
		}
		
	}	

	/**
	 * Only elements that match a current CpropDto are staged; unmatched ones are dropped. A null
	 * argument leaves the previous set and bit 1 as they were.
	 */
	public void removeCustomProperties(Collection props)
	{
		if (props != null)
		{
			removedProperties = new HashSet();
			
			CustomProperty c = null;
			CpropDto dto = null;
			for (Iterator iter = props.iterator();iter.hasNext();)
			{
				c = (CustomProperty)iter.next();
				dto = getCpropDto(c);				
				if (null != dto)
				{
					dto.setNew(false);
					removedProperties.add(dto);
				}
			}
			_updateMethodBits.set(1, true);
		}
	}
	
	public void insert() 
	{
		ConnectorpropDao cpropDao = null;
		try{
		    startTransaction();
		    DaoFactory factory = DaoFactory.getInstance();
		    
		    // The connector row goes first, because each staged property then takes _dto.getUId()
		    // as its connector UID.
		    factory.getConnectorDao().insert(_dto);
		    
			
			if (null != addedProperties)
			{
				cpropDao = factory.getConnectorpropDao();
				for (Iterator iter = addedProperties.iterator(); iter.hasNext();)
				{
					CpropDto dto = (CpropDto)iter.next();
					dto.setCUid(_dto.getUId());
					cpropDao.insert(dto);
				}
			}
		commit();
	} catch (Exception e) {
	    try {
		// After rollback, delete runs its own transaction to remove the connector and its
		// properties by UID. A failure there is only logged, and the original exception is still
		// wrapped and thrown.
		rollback();
		delete();
	    } catch (Exception rollException) {
		_logger.log(Level.SEVERE, _classname, rollException);		
	    }
	    _logger.log(Level.SEVERE, _classname, e);
	    throw new ConfigTransactionException(e);
	}
	}

	public void update()
	{
		ConnectorpropDao cpropDao = null;
		try
		{
			startTransaction();
			DaoFactory factory = DaoFactory.getInstance();

			factory.getConnectorDao().update(_dto);
			
			
			if (null != addedProperties)
			{
				cpropDao = factory.getConnectorpropDao();
				for (Iterator iter = addedProperties.iterator(); iter.hasNext();)
				{
					CpropDto dto = (CpropDto)iter.next();
					// New entries get the connector UID and are inserted; reused entries are
					// updated in place.
					if (dto.isNew())
					{
						dto.setCUid(_dto.getUId());
						cpropDao.insert(dto);
					}else
					{
						cpropDao.update(dto);
					}
				}
			}

			if(null!=removedProperties){
				cpropDao = factory.getConnectorpropDao();
				for (Iterator iter = removedProperties.iterator(); iter.hasNext();)
				{
					CpropDto dto = (CpropDto)iter.next();
					cpropDao.remove(dto);
				}
				
			}
			commit();
		} catch (Exception e) {
			try {
				rollback();
			} catch (Exception rollException) {
				_logger.log(Level.SEVERE, _classname, rollException);		
			}
			_logger.log(Level.SEVERE, _classname, e);
			throw new ConfigTransactionException(e);
	    	}
	}
	
	public void delete()
	{
		try
		{
		    startTransaction();
		    
		    DaoFactory factory = DaoFactory.getInstance();
		    
			Collection cDtos = _dto.getCustomProperties();
			/**
			 * Use the connectorpropDao to remove the customproperties of
			 * this connector.
			 */
			if(null!=cDtos){
				// Properties are removed before the connector row, all within the one transaction.
				ConnectorpropDao cpropDao = factory.getConnectorpropDao();
				for (Iterator i=cDtos.iterator(); i.hasNext();){
					cpropDao.remove((CpropDto)i.next());
				}
						
			}
			
			/**
			 * Remove itself
			 */
			factory.getConnectorDao().removeByUid(_dto.getUId());
			
			commit();
		}catch (Exception e)
		{
			try {
				rollback();
			} catch (Exception rollException) {
				_logger.log(Level.SEVERE, _classname, rollException);		
			}
			_logger.log(Level.SEVERE, _classname, e);
			throw new ConfigTransactionException(e);			
		}
	}
	
	/**
	 * Returns the first current CpropDto for which CpropDto.equals(p) holds, or null when the list
	 * is null or nothing matches; the loop stops at the first hit.
	 */
	private CpropDto getCpropDto(com.ibm.rtc.gateway.dto.interfaces.CustomProperty p)
	{
		List dtos = _dto.getConnprops();
		CpropDto dto = null;
		if (null != dtos)
		{
			for (Iterator iter = dtos.iterator(); iter.hasNext() && null == dto;)
			{
				CpropDto cDto = (CpropDto)iter.next();
				if (cDto.equals(p))
					dto = cDto;
			}
		}
		return dto;
	}
	
	/**
	 * Only the name is set here; putCustomProperties copies the remaining fields.
	 */
	private CpropDto getNewCproDto(com.ibm.rtc.gateway.dto.interfaces.CustomProperty property)
	{
		CpropDto dto = new CpropDto();
		dto.setName(property.getName());
		dto.setNew(true);
		return dto;
	}
	
	public static PConnector getByProtocol(int protocol)
	{
		Object o = byProtocol.get(new Integer(protocol));
		return (PConnector)o;
	}
	
	/**
	 * Rebuilds the map from scratch, so connectors sharing a protocol type keep only the last one
	 * in iteration order. A lookup for a type that was not loaded returns null.
	 */
	public static void load(Collection connectors)
	{
		byProtocol = new Hashtable();
		
		PConnector connector = null;
		for (Iterator iter = connectors.iterator(); iter.hasNext();)
		{
			connector = (PConnector)iter.next();
			Integer key = new Integer(connector.getProtocolType());
		
			byProtocol.put(key, connector);
		}
	}
}
