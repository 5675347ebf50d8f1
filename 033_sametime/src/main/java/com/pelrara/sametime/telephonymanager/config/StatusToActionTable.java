package com.pelrara.sametime.telephonymanager.config;

import com.pelrara.sametime.telephonymanager.constants.OperationTypes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

//                         Class StatusToActionTable
//
//	The StatusToActionTable class creates a table of the mapping of the 
//	Sametime status to an SetAttribute / RemoveAttirbute action that 
//	should be applied in order to publish the telephony status to the 
//	Sametime community.
//
public class StatusToActionTable 
{
    private static String s_className = StatusToActionTable.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
	/**
	 * Action codes stored in the table; indexes of the table are telephony status values.
	 */
	public static final int SET_ATTRIBUTE = 0;
	public static final int REMOVE_ATTRIBUTE = 1;
	public static final int NOT_SUPPORTED = -1;

	// configuration key of the file of properties for status to actions mapping
	private static final String STATUS_TO_ACTION_CONFIGURATION_KEY = "override.status.to.actions.file.name";

	// table holding the operations according to status values (index)
	private static Vector _actions;
	
	// constructor
	StatusToActionTable() 
	{
	}

	/**
	* reads the table values from the configuration file.
	*/
	void readConfiguration(ConfigurationManager configManager)
	{
	   // init the mapping with the default values.
	   buildDefaults();
	   	
	   // Read the override file name from the configuration.
	   String OverrideFileName = configManager.getValue(STATUS_TO_ACTION_CONFIGURATION_KEY);
	   // A missing or empty file name, or a resource not found on the system class path, leaves
	   // the defaults in place.
	   if( null != OverrideFileName && OverrideFileName.length() > 0)
	   {
		   try
		   {
			   InputStream stream = ClassLoader.getSystemResourceAsStream(OverrideFileName);
			   if( null != stream)
			   {
				   Properties props = new Properties();
				   // The stream is not closed here after loading.
				   props.load(stream);
				   parseProperties(props);
			   }
	       }
		   catch (IOException e) 
		   {
	            if (s_logger.isLoggable(Level.SEVERE))
	            {    
	                s_logger.logp(Level.SEVERE, s_className, "loadPropertiesFromFile", 
											"Error loading properties from file:" + OverrideFileName + 
											", reason: " + e.getLocalizedMessage());
	            }
	       } 
		   catch (Exception e) 
		   {
	            if (s_logger.isLoggable(Level.SEVERE))
	            {    
	                s_logger.logp(Level.SEVERE, s_className, "loadPropertiesFromFile", 
											"Error loading properties from file:" + OverrideFileName + 
											", reason: " + e.getLocalizedMessage());
	            }
	       }
	   }
	   
		if(s_logger.isLoggable(Level.FINE))
		{   
			printMapping("read configuration completed");
		}   
	}
	
	/**
	* initialize the mapping according to default values.
	*/
	private final void buildDefaults() 
	{
		// four default statuses (0 - 3)
		int defaultLen = 4;
		// Defaults cover statuses 0-3: 1 removes the attribute, 2 sets it, 0 and 3 are not
		// supported.
		_actions = new Vector( defaultLen );
		_actions.setSize(defaultLen);
		
		_actions.set(0, OperationTypes.NOT_SUPPORTED);
		_actions.set(1, new Integer(REMOVE_ATTRIBUTE)); 
		_actions.set(2, new Integer(SET_ATTRIBUTE));
		_actions.set(3, OperationTypes.NOT_SUPPORTED);
		
		if(s_logger.isLoggable(Level.FINE))
		{   
			printMapping("load default mapping completed");
		}
	}
	
	/**
	 * Maps values from the properties class to the mapping table.
	 * @param props The properties object representing the external 
	 * 				status to operation mapping.
	 */
	private void parseProperties(Properties props)
	{
		Enumeration keys =  props.propertyNames();
		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			String value = props.getProperty(key);
			
			// handle the next status key value
			try
			{
				int keyInt = Integer.valueOf(key).intValue();
				int valueInt = Integer.valueOf(value).intValue();
				
				// Growing the table fills the gap with NOT_SUPPORTED entries, e.g. key 6 on a size-4
				// table leaves status 4 and 5 not supported.
				if(keyInt >= _actions.size() )
				{
					int oldSize = _actions.size();
					_actions.setSize(keyInt + 1);
					for (int i = oldSize; i < keyInt; i++)
					{
						_actions.set(i, OperationTypes.NOT_SUPPORTED);
					}
				}
				
				// An override entry replaces the default for that status; values are stored
				// unchecked, so any integer can become an action code.
				_actions.set(keyInt, new Integer(valueInt));
			}
			catch(NumberFormatException e)
			{
				// Stops at the first non-numeric key or value, so the remaining entries are
				// skipped; the enumeration order of Properties is unspecified, so which entries
				// apply can vary.
				break; // did not convert successfully
			}
		}
	}

	private final void printMapping(String info)
	{
		s_logger.logp(Level.FINE, s_className, "printMapping", info);
		for (int i=0; i<_actions.size(); i++)
   		{
			s_logger.logp(Level.FINE, s_className, "printMapping", "status: "+i+", operation: " +getActionCode(i));
   		}
		s_logger.logp(Level.FINE, s_className, "printMapping", "******* end mapping ******");
	}
	
	/**
	 * returns the telephony status operation code if it found in the mapping. 
	 * @param status the telephony status
	 * @return the operation code which matches the sent telephony status
	 * 		   or NOT_SUPPORTED if not found.
	 */
	public int getActionCode(int status) 
	{
		// Negative or out-of-range statuses return NOT_SUPPORTED instead of throwing.
		if ((status < _actions.size()) && (status >= 0)) 
		{
			return ((Integer)_actions.get(status)).intValue();
		}
		else 
			return OperationTypes.NOT_SUPPORTED;
	}

}
