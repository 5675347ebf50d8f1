/*
 * Singleton configuration manager for the XML source: it reuses the base class's init and storage,
 * starts a parse of the XML configuration on read, and carries the log file name set during
 * parsing. The XML handler calls back into getInstance while it parses, so the instance must exist
 * before read runs.
 */
package com.ibm.rtc.gateway.config;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.xml.GWConfigParser;

import java.util.logging.Logger;

public class XMLConfigMngr extends ConfigMngrBase {
	
    private static Logger s_logger = null;
	private static String ENABLE_XML_FLAG= "configxml";
    //for logging
    private static String s_name = XMLConfigMngr.class.getName();    

    static {
    	s_logger = Logger.getLogger(s_name, LoggerMultiLangUtil.getRsrcBundleName(XMLConfigMngr.class));
    }
    
    /**
     * Created eagerly during class initialization, after the static block above, so the
     * constructor runs with the logger already set.
     */
    private static XMLConfigMngr s_instance = new XMLConfigMngr();
    
    public void terminate() {
        // After terminate, getInstance and logger both return null for every caller.
        s_instance = null;
        s_name = null;         
        s_logger = null;      
    }

    public static XMLConfigMngr getInstance(){
    	return s_instance;
    }
	
	private XMLConfigMngr()
	{
		this.init();
	}
	
	void init(){
	   super.init();
	}
	
	// the parser reads the configuration in its constructor
	public void read(){
		// The parser object is discarded; its results reach this manager through the handler's
		// calls to getInstance.
		new GWConfigParser();		
	}
	
	public String getFileName(){
		return _logFileName;
	}
	
	public void setLogFileName(final String fileName){
		_logFileName = fileName;
	}

	public static boolean isLoadOnlyXml() {
		String propValue = System.getProperty(ENABLE_XML_FLAG);		
		// Only the exact, case-sensitive value "true" of the configxml system property gives true;
		// a missing property gives false.
		if (propValue != null && propValue.equals("true")) {
			return true;
		}
		else
			return false;
	}

	@Override
	public Logger logger() {
		return s_logger;
	}
	
	@Override
	public String name(){
		return "XML config";
	}
}
