/*
 * Builds a Community for a given id. It reads the stored CommunityDto through the community DAO
 * and copies its internal-community flag, clearing-house flag, protocol connector, connections and
 * domains into a new CommunityImpl. Returns null when the DAO finds no record for the id.
 */
package com.ibm.rtc.gateway.service;

import com.ibm.collaboration.realtime.gateway.config.CommunityFactory;
import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.impl.CommunityImpl;
import com.ibm.rtc.gateway.service.dao.CommunityDao;
import com.ibm.rtc.gateway.service.dao.DaoFactory;
import com.ibm.rtc.gateway.service.dto.CommunityDto;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CommunityFactoryImpl extends CommunityFactory {
	
	/**
	 * The DAO is fetched once, when the factory is constructed, so lookups made through
	 * CommunityFactory.INSTANCE share this one DAO.
	 */
	CommunityDao commDao = DaoFactory.getInstance().getCommunityDao();

	private static String _className = CommunityFactoryImpl.class.getName();
	private static Logger _logger = Logger.getLogger(CommunityFactoryImpl._className, LoggerMultiLangUtil
			.getRsrcBundleName(CommunityFactoryImpl.class));
	
	
	
	public Community get(String communityId) {
		
		CommunityImpl _comm = null;
		
		// A null DTO means the id is unknown, and the copy is skipped, so callers must be ready
		// for a null Community.
		CommunityDto _bComm = commDao.get(communityId);
		if (_bComm != null) {
			if (_logger.isLoggable(Level.FINEST))
				_logger.logp(Level.FINEST, CommunityFactoryImpl._className, "get", _bComm.toString());
			_comm = new CommunityImpl(communityId);
			_comm.setInternalCommunity(_bComm.getInternalCommunity());
			_comm.setClearingHouse(_bComm.isClearingHouse());
			// Only the DTO's single protocol connector is added, while connections and domains are
			// set directly from the DTO.
			_comm.addConnector(_bComm.getProtocolConnector());
			_comm.setConnections(_bComm.getConnections());
			_comm.setDomains(_bComm.getDomains());
			if (_logger.isLoggable(Level.FINEST))
				_logger.logp(Level.FINEST, CommunityFactoryImpl._className, "get", _comm.toString());
		}

		return _comm;
	}

}
