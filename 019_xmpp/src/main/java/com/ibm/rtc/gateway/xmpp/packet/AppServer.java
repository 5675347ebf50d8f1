/*
 * Describes one application server as a node name plus a server name, joined into a "node/server"
 * address. That address drives equality, hashing and toString. Instances are filled either by the
 * two-argument constructor or by readFromStream from an appserver element's attributes, and
 * writeToStream emits the same four attributes back.
 */
package com.ibm.rtc.gateway.xmpp.packet;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class  AppServer implements StanzaElement{
	
	private static final long serialVersionUID = -6506637151215862960L;
	
    public static final QName QNAME = new QName("", "appserver");

	private String _nodeName;
	private String _appServerName;
	private String _address;
	private String _internalPort;
	private String _internalHost;

	public AppServer() {		
	}
	
	public AppServer(String nodeName, String appServerName ){
		_nodeName = nodeName;
		_appServerName = appServerName;
		// Example: nodeName "node1" and appServerName "server1" give "node1/server1".
		_address = _nodeName+"/"+_appServerName;
	}
	
	public String getNodeName() {
		return _nodeName;
	}
	public String getAppServerName() {
		return _appServerName;
	}
	public String getAddress() {
		// Built once and then cached; later setNodeName or setServer calls leave it unchanged, so
		// hashCode and equals keep the first value.
		if (_address == null) {
			_address = _nodeName+"/"+_appServerName;
			_address.intern();
		}
		return _address;
	}
	public String getServer(){
		return _appServerName;
	}
	public void setServer( String serv ){
		_appServerName = serv;
	}

	public String getInternalHost() {
		return _internalHost;
	}

	public void setInternalHost(String internalHost) {
		this._internalHost = internalHost;
	}

	public String getInternalPort() {
		return _internalPort;
	}

	public void setInternalPort( String internalPort) {
		this._internalPort = internalPort;
	}

	public void setNodeName(String nodeName){
		_nodeName = nodeName;
	}

	@Override
	public int hashCode(){
		// Builds the address on first use, as on a fresh no-argument instance before getAddress
		// or readFromStream.
		return getAddress().hashCode();
	}

	
	@Override
	public boolean equals( Object obj ){
		if(obj == null){
			return false;
		}
		if( obj.getClass().equals(this.getClass()))
		{
			AppServer appServ = (AppServer)obj;
			// The other object's address is built through getAddress, while this side's field is
			// read as it stands.
			return (appServ.getAddress() != null && appServ.getAddress().equals( this._address ));
		}
		return false;
	}

	public void readFromStream(StartElement event, XMLReader reader) throws SAXException {
		if( event.getName().getLocalPart().equals("appserver")){

			Attributes attribs = event.getAttributes();
			
        	// Absent attributes come back as null, and string concatenation then puts "null" into
        	// the address.
        	_nodeName 		= attribs.getValue("", "nodeName" );
        	_appServerName 	= attribs.getValue("", "server" );
        	_internalHost	= attribs.getValue("", "host" );
        	_internalPort 	= attribs.getValue("", "port" );
        	_address 		= _nodeName+"/"+_appServerName ;

        	// Skip to the end of the element.
        	XMLEvent e = reader.nextEvent();
        	while ( ! e.isEndElement() ){
        		e = reader.nextEvent();
        	}
		}else{
			throw new SAXException();
		}
	}
	public void writeToStream( XMLWriter writer ) throws SAXException{
		writer.setNamespace("");

		writer.writeStartElement("", "appserver");
		// Each attribute is written only when set, matching the four attributes readFromStream
		// reads.
		if (_nodeName != null)
			writer.writeAttribute("nodeName",_nodeName);
		if (_appServerName != null)
			writer.writeAttribute("server", _appServerName );
	    
		if (_internalHost != null)
			writer.writeAttribute( "host", this._internalHost );

		if (_internalPort != null)
			writer.writeAttribute( "port", this._internalPort );
		
	    writer.writeEndElement();
	}
	public int getPort() {
		if( _internalPort != null ){
			// Throws NumberFormatException when the text is not a decimal integer; an unset port
			// gives 0.
			return Integer.parseInt(_internalPort);
		}else{
			return 0;
		}
	}
	@Override
	public String toString(){
		// Null on a no-argument instance until getAddress, hashCode or readFromStream has built
		// the address.
		return _address;
	}
}
