/*
 * Loads gateway configuration from DB2 tables into inherited lists and counters, over one static
 * JDBC connection. isConnectViaJDBC must run first: it parses the jdbcUrl system property, loads
 * the DB2 driver and opens the shared connection. readData then reads the CM, message handler,
 * connector, connection and community tables in that order. Each connector, provider and community
 * row is linked to rows of helper tables, which are read on first need and cached in instance
 * lists where null means not yet read. Every query is a full SELECT * and columns are read by
 * position, and SQL errors are logged and swallowed, leaving lists partly filled.
 */
package com.ibm.rtc.gateway.config;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.service.dto.CommpropDto;
import com.ibm.rtc.gateway.service.dto.CommunityDto;
import com.ibm.rtc.gateway.service.dto.ConnectionDto;
import com.ibm.rtc.gateway.service.dto.ConnectorDto;
import com.ibm.rtc.gateway.service.dto.ConnpropDto;
import com.ibm.rtc.gateway.service.dto.DomainDto;
import com.ibm.rtc.gateway.service.dto.MsghandlerDto;
import com.ibm.rtc.gateway.service.dto.ProviderDto;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DB2_JDBCMgr extends ConfigMngrBase {
    static String s_name = DB2_JDBCMgr.class.getName();
    static Logger s_logger = Logger.getLogger(DB2_JDBCMgr.s_name,
            LoggerMultiLangUtil.getRsrcBundleName(DB2_JDBCMgr.class));
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares this one instance.
     */
    static DB2_JDBCMgr s_instance = new DB2_JDBCMgr();
    /**
     * Name of the system property read by isConnectViaJDBC; when it is absent the JDBC path is
     * never taken.
     */
    private static String ENABLE_JDBC = "jdbcUrl";
    /**
     * Filled by isConnectViaJDBC with the text before the first '@' of the property; null until a
     * property with an '@' past index 0 has been parsed.
     */
    private static String JDBC_URL_FOUND = null;
    /**
     * Loaded with Class.forName before connecting so the driver registers itself with
     * DriverManager; also echoed in the connect log line.
     */
    private static final String JDBC_DRIVER = "com.ibm.db2.jcc.DB2Driver";
    /**
     * Table names, each queried with SELECT * by the readers below; the positional
     * getString/getInt calls depend on each table's column order.
     */
    private static final String RTC_CM = "RTC_CM";
    private static final String RTC_PROVIDER = "RTC_PROVIDER";
    private static final String RTC_CONNPROP = "RTC_CONNPROP";
    private static final String RTC_CONNECTOR = "RTC_CONNECTOR";
    private static final String RTC_COMMUNITY = "RTC_COMMUNITY";
    private static final String RTC_COMM_DOMAIN = "RTC_COMM_DOMAIN";
    private static final String RTC_CONNECTION = "RTC_CONNECTION";
    private static final String RTC_COMMPROP = "RTC_COMMPROP";
    private static final String RTC_MSGHANDLER = "RTC_MSGHANDLER";

    /**
     * Credentials parsed from the property; static, so each call to isConnectViaJDBC that finds an
     * '@' overwrites them.
     */
    private static String _userName = null;
    private static String _passed = null;
    /**
     * Single connection shared by every reader in this class; it stays null if connect fails, and
     * the readers call createStatement on it without checking.
     */
    private static Connection _con = null;
    /**
     * Cache of RTC_PROVIDER rows, filled once by readProviderList; both connector and community
     * linking search it.
     */
    private ArrayList<ProviderDto> _providersTable = null;
    /**
     * Cache of RTC_CONNPROP rows; null until the first connector needs its properties.
     */
    private ArrayList<ConnpropDto> _connPropertiesTbl = null;
    /**
     * Cache of RTC_CONNECTION rows; it can be filled lazily while providers are read and again by
     * readData.
     */
    private ArrayList<ConnectionDto> _connectionsTbl = null;
    /**
     * Cache of RTC_COMMPROP rows, read when the first community is linked.
     */
    private ArrayList<CommpropDto> _communitiesProp = null;
    /**
     * Cache of RTC_COMM_DOMAIN rows, read when the first community is linked.
     */
    private ArrayList<DomainDto> _commDomains = null;

    /**
     * Private, so s_instance is the only instance.
     */
    private DB2_JDBCMgr() {

    }

    public static DB2_JDBCMgr getInstance() {
        return s_instance;
    }

    @Override
    public String name() {
        return "DB2_JDBC";
    }

    @Override
    public Logger logger() {
        return s_logger;
    }

    /**
     * Requires _con to be open, so isConnectViaJDBC must have returned true; otherwise the first
     * createStatement throws NullPointerException, which nothing here catches. When RTC_CONNECTOR
     * has rows, readConnectors already fills the provider and connection caches lazily, so the
     * later readConnections queries RTC_CONNECTION again and replaces _connectionsTbl with a fresh
     * list.
     */
    public void readData() {
        readCM();
        readPlugins();
        readConnectors();
        readConnections();
        readCommunities();

    }

    /**
     * Reads every RTC_CONNECTION row into a new _connectionsTbl. Providers link to these rows
     * through addReleavntConnections by matching a connection's provUid to the provider's oid.
     */
    private void readConnections() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = _con.createStatement();
            // exec query
            rs = stmt.executeQuery("SELECT * FROM " + RTC_CONNECTION);
            // A new list is made on each call, so a second call drops rows from the first instead
            // of appending to them.
            _connectionsTbl = new ArrayList<ConnectionDto>();
            //Retrieve table data
            while (rs.next()) {
                // store to list
                int i = 1;
                ConnectionDto conDto = new ConnectionDto();
                // Columns are read in order: oid, provider uid, transport, port, type, host, name
                // and auth alias. i is post-incremented, so each setter consumes the next column.
                conDto.setOid(rs.getString(i++));
                conDto.setProvUid(rs.getString(i++));
                conDto.setConnTransport(rs.getInt(i++));
                conDto.setPort(rs.getInt(i++));
                conDto.setConnType(rs.getInt(i++));
                conDto.setHostAddress(rs.getString(i++));
                conDto.setName(rs.getString(i++));
                conDto.setAuthAlias(rs.getString(i++));
                _connectionsTbl.add(conDto);
            }

        }
        catch (SQLException e) {
            // A failure mid-loop keeps the rows already added and does not stop readData from
            // going on to the next table.
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        } finally {
            // Close errors are logged only at FINE, so they never hide or replace the query's own
            // result.
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                if (s_logger.isLoggable(Level.FINE))
                    s_logger.log(Level.FINE, e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Reads RTC_COMM_DOMAIN into a new _commDomains list, with columns oid, community uid and
     * name. It is called only from addRelevantCommunityDomain when that cache is still null.
     */
    private void readComunityDomains() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = _con.createStatement();
            // exec query
            rs = stmt.executeQuery("SELECT * FROM " + RTC_COMM_DOMAIN);
            _commDomains = new ArrayList<DomainDto>();
            //Retrieve table data
            while (rs.next()) {
                // store to list
                int i = 1;
                DomainDto dDto = new DomainDto();
                dDto.setOid(rs.getString(i++));
                dDto.setCommUid(rs.getString(i++));
                dDto.setName(rs.getString(i++));
                _commDomains.add(dDto);
            }

        }
        catch (SQLException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                if (s_logger.isLoggable(Level.FINE))
                    s_logger.log(Level.FINE, e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Builds one CommunityDto per RTC_COMMUNITY row from oid, type and name, then attaches its
     * domains, provider and properties before adding it.
     */
    private void readCommunities() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = _con.createStatement();
            // exec query
            rs = stmt.executeQuery("SELECT * FROM " + RTC_COMMUNITY);
            // The list is created only when null, so calling readData twice appends a second copy
            // of every community.
            if (_communities == null)
                _communities = new ArrayList<CommunityDto>();
            while (rs.next()) {
                // store to list
                int i = 1;
                CommunityDto dto = new CommunityDto();
                dto.setOid(rs.getString(i++));
                dto.setType(rs.getInt(i++));
                dto.setName(rs.getString(i++));
                // Each linker reads its helper table on first use, so the first community row
                // triggers the RTC_COMM_DOMAIN, RTC_PROVIDER and RTC_COMMPROP queries, while its
                // own result set is still open.
                addRelevantCommunityDomain(dto);
                addRelevantProvider(dto);
                addRelevantCommunityProperty(dto);
                _communities.add(dto);
            }
        }
        catch (SQLException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                if (s_logger.isLoggable(Level.FINE))
                    s_logger.log(Level.FINE, e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Collects the properties whose community uid matches. The list is set only when one
     * matched.
     */
    private void addRelevantCommunityProperty(CommunityDto dto) {
        if (_communitiesProp == null) {
            readCommunitiesProp();
        }
        ArrayList<CommpropDto> tobeSet = null;
        // For example, with property rows whose commUids are A, B and A, a community whose
        // getCommUid is A receives a two-element list; a community C leaves its commprops
        // untouched.
        for (int i = 0; i < _communitiesProp.size(); i++) {
            CommpropDto cprDto = _communitiesProp.get(i);
            if (cprDto.getCommUid().equals(dto.getCommUid())) {
                if (tobeSet == null) {
                    tobeSet = new ArrayList<CommpropDto>();
                }
                tobeSet.add(cprDto);
            }
        }
        if (tobeSet != null) {
            dto.setCommprops(tobeSet);
        }

    }

    /**
     * Reads every RTC_COMMPROP row into _communitiesProp, with columns oid, community uid,
     * required flag as int, name, value and description. Nothing resets the cache, so it is read
     * only once per instance.
     */
    private void readCommunitiesProp() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = _con.createStatement();
            // exec query
            rs = stmt.executeQuery("SELECT * FROM " + RTC_COMMPROP);
            if (_communitiesProp == null)
                _communitiesProp = new ArrayList<CommpropDto>();
            while (rs.next()) {
                // store to list
                int i = 1;
                CommpropDto dto = new CommpropDto();
                dto.setOid(rs.getString(i++));
                dto.setCommUid(rs.getString(i++));
                dto.setRequired(rs.getInt(i++));
                dto.setName(rs.getString(i++));
                dto.setValue(rs.getString(i++));
                dto.setDescription(rs.getString(i++));
                _communitiesProp.add(dto);
            }
        }
        catch (SQLException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                if (s_logger.isLoggable(Level.FINE))
                    s_logger.log(Level.FINE, e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Reads RTC_CM and copies columns 3 and 4 into the inherited subscription and IM session
     * limits.
     */
    private void readCM() {

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = _con.createStatement();
            // exec query
            rs = stmt.executeQuery("SELECT * FROM " + RTC_CM);
            while (rs.next()) {
                // store to list
                _maxSubscriptions = rs.getInt(3);
                _maxIMSessions = rs.getInt(4);
            }
        }
        catch (SQLException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                if (s_logger.isLoggable(Level.FINE))
                    s_logger.log(Level.FINE, e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Gives the community the names, not the DomainDto objects, of all domain rows whose community
     * uid equals its getCommUid. The domains list is set only when at least one row matches.
     */
    private void addRelevantCommunityDomain(CommunityDto dto) {
        if (_commDomains == null) {
            readComunityDomains();
        }
        ArrayList<String> tobeSet = null;
        for (int i = 0; i < _commDomains.size(); i++) {
            DomainDto cdDto = _commDomains.get(i);
            if (cdDto.getCommUid().equals(dto.getCommUid())) {
                if (tobeSet == null) {
                    tobeSet = new ArrayList<String>();
                }
                tobeSet.add(cdDto.getName());
            }
        }
        if (tobeSet != null) {
            dto.setDomains(tobeSet);
        }
    }

    /**
     * Loads every RTC_MSGHANDLER row into the inherited _plugins list through addSinglePlugin.
     */
    private void readPlugins() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = _con.createStatement();
            // exec query
            rs = stmt.executeQuery("SELECT * FROM " + RTC_MSGHANDLER);
            // Unlike connectors and communities, plugins are replaced on each call, so a repeated
            // readData does not duplicate them.
            _plugins = new ArrayList<MsghandlerDto>();
            while (rs.next()) {
                // store to list
                addSinglePlugin(rs);
            }
        }
        catch (SQLException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                if (s_logger.isLoggable(Level.FINE))
                    s_logger.log(Level.FINE, e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Loads RTC_CONNECTOR rows into the inherited _connectors list. addSingleConnector builds each
     * row and links its providers and properties.
     */
    private void readConnectors() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = _con.createStatement();
            // exec query
            rs = stmt.executeQuery("SELECT * FROM " + RTC_CONNECTOR);
            // Created only when null, so repeated calls append connectors to the existing list.
            if (_connectors == null)
                _connectors = new ArrayList<ConnectorDto>();
            while (rs.next()) {
                // store to list
                addSingleConnector(rs);
            }
        }
        catch (SQLException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                if (s_logger.isLoggable(Level.FINE))
                    s_logger.log(Level.FINE, e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Reads RTC_CONNPROP into _connPropertiesTbl; it runs once, when the first connector asks for
     * its properties.
     */
    private void readConnectorsProp() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = _con.createStatement();
            // exec query
            rs = stmt.executeQuery("SELECT * FROM " + RTC_CONNPROP);
            if (_connPropertiesTbl == null)
                _connPropertiesTbl = new ArrayList<ConnpropDto>();
            while (rs.next()) {
                // store to list
                int i = 1;
                ConnpropDto cpDto = new ConnpropDto();
                cpDto.setOid(rs.getString(i++));
                cpDto.setConnUid(rs.getString(i++));
                // The required column is read as boolean here, while the community property reader
                // reads its required column as int.
                cpDto.setRequired(rs.getBoolean(i++));
                cpDto.setName(rs.getString(i++));
                cpDto.setValue(rs.getString(i++));
                cpDto.setDescription(rs.getString(i++));
                _connPropertiesTbl.add(cpDto);
            }
        }
        catch (SQLException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                if (s_logger.isLoggable(Level.FINE))
                    s_logger.log(Level.FINE, e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Builds a connector from the current row, with columns uid, protocol, sweep interval, class
     * name and name. If any column read throws, the error is logged, this row is skipped and the
     * caller's loop moves on.
     */
    private void addSingleConnector(ResultSet rs) {
        int i = 1;
        try {
            String cUid = rs.getString(i++);
            ConnectorDto dtoConector = new ConnectorDto(cUid);
            dtoConector.setCProtocol(rs.getInt(i++));
            dtoConector.setSweepInterval(rs.getInt(i++));
            dtoConector.setConnectorClass(rs.getString(i++));
            dtoConector.setName(rs.getString(i++));
            // Providers are linked before properties, and both lookups may run their own queries
            // while the connector result set is still open.
            addRelevantProviders(dtoConector);
            addRelevantConnectorProperties(dtoConector);
            _connectors.add(dtoConector);
        }
        catch (SQLException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        }

    }

    /**
     * Attaches every connection property whose connUid equals the connector's uid, in table order.
     * The list is set only when something matches, so a connector without properties keeps
     * whatever value its DTO starts with.
     */
    private void addRelevantConnectorProperties(ConnectorDto dtoConector) {
        if (_connPropertiesTbl == null) {
            readConnectorsProp();
        }
        ArrayList<ConnpropDto> conPropForDto = null;
        for (int i = 0; i < _connPropertiesTbl.size(); i++) {
            ConnpropDto chkDto =_connPropertiesTbl.get(i);
            String connUid = chkDto.getConnUid();
            if (connUid.equals(dtoConector.getCUid())) {
                if (conPropForDto == null) {
                    conPropForDto = new ArrayList<ConnpropDto>();
                }
                conPropForDto.add(chkDto);
            }
        }
        if (conPropForDto != null) {
            dtoConector.setConnprops(conPropForDto);
        }

    }

    /**
     * Collects all providers whose cUid equals the connector's uid. Each one gets a back reference
     * to the connector, so a provider can reach its connector as well as the other way round.
     */
    private void addRelevantProviders(ConnectorDto dtoConector) {
        if (_providersTable == null) {
            readProviderList();
        }
        ArrayList<ProviderDto> providrsForDto = null;
        for (int i = 0; i < _providersTable.size(); i++) {
            ProviderDto chkDto = _providersTable.get(i);
            String cUid = chkDto.getCUid();
            if (cUid.equals(dtoConector.getCUid())) {
                if (providrsForDto == null) {
                    providrsForDto = new ArrayList<ProviderDto>();
                }
                // A provider that matches several connectors with the same uid ends up pointing at
                // the last one processed.
                chkDto.setProtocolConnector(dtoConector);//set back pointer to connector
                providrsForDto.add(chkDto);
            }
        }
        if (providrsForDto != null) {
            dtoConector.setProviders(providrsForDto);
        }

    }

    /**
     * Gives the community the provider whose commUid equals its getCommUid. The loop does not stop
     * at the first hit, so with matches at positions 0 and 2 the provider at position 2 wins.
     */
    private void addRelevantProvider(CommunityDto dtoCommunity) {
        if (_providersTable == null) {
            readProviderList();
        }
        for (int i = 0; i < _providersTable.size(); i++) {
            ProviderDto chkDto = _providersTable.get(i);
            String chkUid = chkDto.getCommUid();
            if (chkUid.equals(dtoCommunity.getCommUid())) {
                dtoCommunity.setProvider(chkDto);
            }
        }

    }

    /**
     * Reads RTC_PROVIDER once, with columns oid, community uid, connector uid and name. Each
     * provider is linked to its connection as it is read.
     */
    private void readProviderList() {
        if (_providersTable != null)
            return;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = _con.createStatement();
            // exec query
            rs = stmt.executeQuery("SELECT * FROM " + RTC_PROVIDER);
            if (_providersTable == null)
                _providersTable = new ArrayList<ProviderDto>(5);
            while (rs.next()) {
                // store to list
                int i = 1;
                ProviderDto dto = new ProviderDto();
                dto.setOid(rs.getString(i++));
                dto.setCommUid(rs.getString(i++));
                dto.setCUid(rs.getString(i++));
                dto.setName(rs.getString(i++));
                // This may call readConnections, which opens a second statement on the shared
                // connection while this result set is still open.
                addReleavntConnections(dto);
                _providersTable.add(dto);
            }
        }
        catch (SQLException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                if (s_logger.isLoggable(Level.FINE))
                    s_logger.log(Level.FINE, e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Links the provider to the connection whose provUid equals the provider's oid. Connections
     * are read first if their cache is null.
     */
    private void addReleavntConnections(ProviderDto dto) {
        if (_connectionsTbl == null) {
            readConnections();
        }
        ConnectionDto chkDto =null;
        String provUid = null;
        for (int i = 0; i < _connectionsTbl.size(); i++) {
            chkDto = _connectionsTbl.get(i);
            provUid = chkDto.getProvUid();
            // A null provUid simply fails to match, because equals is called on the provider's
            // oid. If several connections match, the last one in table order is kept.
            if (dto.getOid().equals(provUid)) {
                    dto.setConnection(chkDto);
            }
        }        
    }
          
    /**
     * Builds one message handler from the current row, with columns uid, required, enabled,
     * priority, CM uid, name, type, plugin id and impl class. An SQLException skips only this row.
     */
    private void addSinglePlugin(ResultSet rs) {
        int i = 1;
        try {
            String hdlerUid = rs.getString(i++);
            MsghandlerDto dtoMsgPlugin = new MsghandlerDto(hdlerUid);
            dtoMsgPlugin.setHandRequired(rs.getInt(i++));
            dtoMsgPlugin.setHandEnabled(rs.getInt(i++));
            dtoMsgPlugin.setPriority(rs.getInt(i++));
            dtoMsgPlugin.setCmUid(rs.getString(i++));
            dtoMsgPlugin.setName(rs.getString(i++));
            dtoMsgPlugin.setType(rs.getInt(i++));
            dtoMsgPlugin.setPluginID(rs.getString(i++));
            dtoMsgPlugin.setImplClass(rs.getString(i++));
            _plugins.add(dtoMsgPlugin);
        }
        catch (SQLException e) {
            s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        }

    }

    /**
     * Opens the shared connection from the parsed URL and credentials. On failure it logs at
     * SEVERE and leaves _con unchanged, which is null on the first attempt.
     */
    private static void connect() {
        try {
            DB2_JDBCMgr._con = DriverManager.getConnection(JDBC_URL_FOUND, _userName, _passed);
            if (s_logger.isLoggable(Level.INFO))
                s_logger.log(Level.INFO, "connected via JDBC to:" + JDBC_URL_FOUND + " JDBC driver:" + DB2_JDBCMgr.JDBC_DRIVER);
        }
        catch (SQLException e) {
            if (s_logger.isLoggable(Level.SEVERE))
                s_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        }

    }

    /**
     * Returns false without loading anything when the jdbcUrl property is absent. Otherwise it
     * returns true only when the value has an '@' after its first character, the driver class
     * loads and _con is non-null after connect.
     */
    public static boolean isConnectViaJDBC() {
        boolean canConnect = false;
        String value = System.getProperty(ENABLE_JDBC);
        if (value != null) {
            // expected form: <jdbc url>@<user>:<password>
            int at = value.indexOf('@');
            if (at > 0) {
                JDBC_URL_FOUND = value.substring(0, at);
                String rem = value.substring(at + 1);
                int colon = rem.indexOf(':');
                // The split uses the first ':' after the '@'. With rem "N:P", colon is 1, the user
                // is "N" and the password is "P", so a password may contain ':' but a user name
                // cannot.
                _userName = rem.substring(0, colon);
                _passed = rem.substring(colon + 1);

                canConnect = true;
            }

            // The driver is loaded and connect is attempted whenever the property exists, even if
            // parsing left canConnect false.
            try {
                Class.forName(JDBC_DRIVER);
            }
            catch (ClassNotFoundException e) {
                s_logger.log(Level.SEVERE, "could not find in class path the class:" + JDBC_DRIVER);
                canConnect = false;
            }
            connect();
            // Checking _con rather than the result of connect covers a failed connection, because
            // connect only logs its SQLException.
            if (_con == null)
                canConnect = false;

            return canConnect;
        }
        return false;

    }

}
