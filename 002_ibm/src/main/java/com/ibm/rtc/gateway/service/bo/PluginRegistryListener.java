package com.ibm.rtc.gateway.service.bo;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandlerType;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;

public class PluginRegistryListener implements IRegistryChangeListener {

    private static final String ExtensionPointNamespace = "com.ibm.collaboration.realtime.gateway";
    private static final String ExtensionPointUniqueIdentifier = "com.ibm.collaboration.realtime.gateway.mhplugin";
    
    private static String _classname = PluginRegistryListener.class.getName();
    private static final Logger _logger = Logger.getLogger(_classname, LoggerMultiLangUtil.getRsrcBundleName(PluginRegistryListener.class));

    private static PluginRegistryListener _instance  = new PluginRegistryListener();

    public static PluginRegistryListener getInstance() {
    	return _instance;
    }

    /**
     * Singleton constructor; use getInstance to obtain the listener.
     */
    protected PluginRegistryListener() {
    	
    }
    
    /**
     * Read the plugin registry at startup time
     * 
     */
    public void readRegistry() {
        if (_logger.isLoggable(Level.FINER))
            _logger.entering(_classname, "readRegistry");
    	
    	// Any failure, including a missing registry in JNDI, is logged and ignored, so startup
    	// continues without the handlers found here.
    	try {
            InitialContext ic = new InitialContext();
    		if (_logger.isLoggable(Level.FINEST))
    			_logger.log(Level.FINEST, _classname, "readRegistry");
    		
    	    IExtensionRegistry er = (IExtensionRegistry) ic.lookup("services/extensionregistry/global"); 
    		
    		/*
    		 * Read any message handlers that already exist in the registry
    		 */
    		IExtensionPoint exp[] = er.getExtensionPoints(ExtensionPointNamespace);
    		
    		for (int i =0 ; i < exp.length ; i++) {
    			IExtension ext [] = exp[i].getExtensions();
    			
    			for (int j = 0 ; j < ext.length; j++) {
    				// Only extension points in this namespace are scanned; each extension found
    				// adds a disabled placeholder handler unless one already exists.
    				addMessageHandler(ext[j]);
    			}
    			
    		}
    	}
    	catch (Exception e) {

            _logger.log(Level.SEVERE, _classname, "Plugin listener for Message Handler not registered.");
    		
    		/*
    		 * Just log the error and continue.
    		 */
            _logger.log(Level.SEVERE, _classname, e);
    	}
        if (_logger.isLoggable(Level.FINER))
            _logger.exiting(_classname, "readRegistry");
    }
    
	/**
	 * Listen for changes to the plugin registry
	 *
	 * @see org.eclipse.core.runtime.IRegistryChangeListener#registryChanged(org.eclipse.core.runtime.IRegistryChangeEvent)
	 */
	public void registryChanged(IRegistryChangeEvent event) {
        if (_logger.isLoggable(Level.FINER))
            _logger.entering(_classname, "registryChanged", event);
		/*
		 * Get any changes to the registry
		 */
		
		IExtensionDelta[] extDeltas = event.getExtensionDeltas();
		
		for (int i = 0 ; i < extDeltas.length; i++) {
			
			// Get the plugin package id
			IExtension ext = extDeltas[i].getExtension();
			
			// Deltas from other extension points are skipped, and later deltas in the same event
			// are still handled.
			if(!ext.getExtensionPointUniqueIdentifier().equals(ExtensionPointUniqueIdentifier)) {
				//Skip if the extension does not belong to the message handler extension point
				continue;
			}
			
			/*
			 * if added, add a dummy message handler
			 * if deleted, delete the dummy message handler if the handler has not
			 * been configured as enabled.
			 */
			
			if (extDeltas[i].getKind() == IExtensionDelta.ADDED) {
				addMessageHandler(ext);
			} else if(extDeltas[i].getKind() == IExtensionDelta.REMOVED) {
				removeMessageHandler(ext);
			}
		}
        if (_logger.isLoggable(Level.FINER))
            _logger.exiting(_classname, "registryChanged");
	}

	/**
	 * Add a message handler
	 * @param ext
	 */
	private void addMessageHandler(IExtension ext) {
        if (_logger.isLoggable(Level.FINER))
            _logger.entering(_classname, "addMessageHandler", ext);
        
		String uniqueIdentifier = ext.getUniqueIdentifier();

		// Extensions without a unique identifier cannot be matched to a stored handler by plugin
		// id and are skipped.
		if (uniqueIdentifier != null) {
			
			MessageHandler mh = MessageHandlerBo.getInstance().getMessageHandlerByPluginID(uniqueIdentifier);
			
			/*
			 * Add the dummy only if there is no mh with that plugin ID in the configuration
			 * yet.
			 */
			if (mh != null) {
				// An existing handler is left untouched, so any configuration already stored for
				// this plugin is kept.
				return;
			}
	        String implClass = getMessageHandlerImplClass(ext);
	        if (_logger.isLoggable(Level.FINEST))
	            _logger.log(Level.FINEST, implClass);
	        
	        // An extension with no "action" element yields no class name, and no handler is
	        // created for it.
	        if (implClass != null) {
		        /*
		         * Add the plugin.
		         * We need to create a dummy message handler with no custom properties - the
		         * properties required are defined by the plugin.
		         */
				MessageHandlerBo mhbo = new MessageHandlerBo();
		
				mhbo.create();
				mhbo.setName(ext.getSimpleIdentifier());
				mhbo.setPluginId(uniqueIdentifier);
				mhbo.setIsMandatory(false);
				mhbo.setEnabled(false);
				mhbo.setImplClass(implClass);
				mhbo.setMessageHandlerType(MessageHandlerType.UNDEFINED);
				
				// insert() throws ConfigTransactionException; from registryChanged that leaves the
				// listener method and ends processing of the remaining deltas.
				mhbo.insert();
	        }
		}
		
        if (_logger.isLoggable(Level.FINER))
            _logger.exiting(_classname, "addMessageHandler");
	}

	/**
	 * get the implementation class from the plugin registry entry
	 * 
	 * @param ext the extension
	 * @return the class name
	 */
	private String getMessageHandlerImplClass(IExtension ext) {
		IConfigurationElement[] ice = ext.getConfigurationElements();
		String retval = null;
		for (int i = 0 ; i < ice.length; i++) {
			if (ice[i].getName().equals("action")) {
				// Only the first "action" element is used; its class attribute may still be null
				// when absent.
				retval = ice[i].getAttributeAsIs("class");
				  if (_logger.isLoggable(Level.FINER))
					  _logger.logp(Level.FINER, _classname, "getMessageHandlerImplClass", "getting implClass: " + retval);
				break;
			}
		}
		
		return retval;
	}
    
	/**
	 * Removed a message handler
	 * @param ext
	 */
	private void removeMessageHandler(IExtension ext) {
        if (_logger.isLoggable(Level.FINER))
            _logger.entering(_classname, "removeMessageHandler", ext);
        
		MessageHandler mh = MessageHandlerBo.getInstance().getMessageHandlerByPluginID(ext.getUniqueIdentifier());
		
		/*
		 * The message handler exists and its plugin has been removed. Only a
		 * message handler that is not enabled is deleted.
		 */
		if (mh != null && !mh.isEnabled()) {
	        if (_logger.isLoggable(Level.FINER))
	            _logger.log(Level.FINER, "Deleting Message Handler", mh);
	        
			MessageHandlerBo mhbo = new MessageHandlerBo();
			mhbo.create(mh);
			
		    /*
		     * Delete dummy message handler if it is disabled
		     */
			mhbo.delete();
		}

        if (_logger.isLoggable(Level.FINER))
            _logger.exiting(_classname, "removeMessageHandler");
	}

}
