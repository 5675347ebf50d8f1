package com.ibm.rtc.polled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

/**
 * Create an interpreter to process updates based on the passed format.
 * 
 */
public abstract class UpdateInterpreter {

	
	/**
     * A test format.
     */
    public static final String TEST = "test";
    
    /**
     * Unparsed (JavaScript decoded) list of SQL statements.
     */
    public static final String SQL = "sql";
    
    /**
     * JSON format.
     */
    public static final String JSON = "json";
    
    /**
     * JSONP format.
     */
    public static final String JSONP= "jsonp";
    
    /**
     * XML format.
     */
    public static final String XML = "xml";
    
	/**
	 * Logger used by this class.
	 */
	private static Logger logger = Logger.getLogger(UpdateInterpreter.class.getName());
	
	/**
	 * Adds content for the beginning of a container.
	 * @param containerName
	 * @param containerType
	 * @param containerNamespace
	 * @param startVersion
	 * @param endVersion
	 */
	 public abstract void beginContainer( String containerName, String containerType, String containerNamespace, 
	                               int startVersion, int endVersion );
		
	/**
	 * Adds content for an item added to a container.
	 * @param containerName
	 * @param containerType
	 * @param item
	 * @param itemIndex
	 * @param itemVersion
	 */
	public abstract void itemAdded( String containerName, String containerType, Object item, long itemIndex, long itemVersion );

	
	/**
	 * Adds content for an item changed to a container.
	 * @param containerName
	 * @param containerType
	 * @param item
	 * @param itemIndex
	 * @param itemVersion
	 */
	public abstract void itemChanged( String containerName, String containerType, Object item, long itemIndex, long itemVersion );

	
	/**
	 * Adds content for an item removeed to a container.
	 * @param containerName
	 * @param containerType
	 * @param item
	 * @param itemIndex
	 * @param itemVersion
	 */
	public abstract void itemRemoved( String containerName, String containerType, Object item, long itemIndex, long itemVersion );
	
	/**
	 * Adds content for removing a container.
	 * @param containerName
	 * @param containerType
	 * @param containerNamespace
	 */
	public abstract void removeContainer( String containerName, String containerType, String containerNamespace );
	
	/**
	 * Adds content for the ending of a container.
	 * @param containerName
	 */
	public abstract void endContainer( String containerName );
	
	/**
	 * Ends the update, recording the session id and the updated selector.
	 */
	public void endUpdate(String sessionId, Selector updatedSelector) {
		this.sessionId = sessionId;
		this.updatedSelector = updatedSelector;
	}
	
	/**
	 * Gets the format for the update interpretor.
	 * @return the format
	 */
	public abstract String getFormat();
	
	
	/**
	 * Test for empty update (no changes)
	 * @return whether the update is empty.
	 */
	public abstract boolean isEmpty();
	
	/*
	 * INSTANCE VARIABLES
	 */

	protected boolean isEnded = false;
	
	/**
	 * UTF-8 text of toString, built lazily by toBytes; setBytes resets the compressed copy as
	 * well.
	 */
	protected byte[] bytes = null;
	
	/**
	 * Compressed bytes
	 */
	protected ByteArrayOutputStream encodedBytes = null;
	/**
	 * -1 until a cache sets the version the update starts from; getSpan subtracts it.
	 */
	protected long fromVersion = -1;
	
	
	/**
	 * Time stamp in milliseconds indicating when the last update was made
	 */
	protected long timeStamp = -1;


	
    private Selector updatedSelector = null;


    private String sessionId = null;


	private boolean isCached = false;

	/*
	 * STATIC METHODS
	 */

	

	/*******************************************************************
	 * Creates an {@link UpdateInterpreter} on the specified type ({@link #XML XML}, {@link #JSON JSON},
	 * {@link #JSONP JSONP}, {@link #SQL SQL} and {@link #TEST TEST}).
	 * @param format
	 * @return new interpreter of the specified type.
	 */
	public static UpdateInterpreter getInstance(String format) {
    	if (logger.isLoggable(Level.FINER))
    		logger.entering(UpdateInterpreter.class.getName(), "getInstance");
    	
    	UpdateInterpreter iurm = null;

    	if (format.equals(UpdateInterpreter.XML))
    		iurm = new XMLInterpreter();
    	else if (format.equals(UpdateInterpreter.JSON))
    		iurm = new JSONInterpreter();
		else if (format.equals(UpdateInterpreter.JSONP))
			iurm = new JSONPInterpreter();
		else if (format.equals(UpdateInterpreter.SQL))
			iurm = new SQLInterpreter();
    	else if (format.equals(UpdateInterpreter.TEST))
    		iurm = new CollectingInterpreter();
    	else 
   			throw new IllegalArgumentException("the format[" + format + "] is not supported");
    	
    	// The creation time is what UpdateCache compares against its maximum age when purging.
    	iurm.setTimeStamp(System.currentTimeMillis());
    	
    	if (logger.isLoggable(Level.FINER))
    		logger.exiting(UpdateInterpreter.class.getName(), "getInstance");
    
    	return iurm;
    }

    /**
     * Returns a byte array representation of an UpdateInterpreter.
     * One based on String.getBytes()
     * @return Byte Array
     */
    public synchronized byte[] toBytes() {
        if (logger.isLoggable(Level.FINER))
        	logger.entering(UpdateInterpreter.class.getName(), "toBytes");

        // Subclasses MAY override this method
        if (bytes == null) 
			try {
				// Kept after the first call, so later changes to the content are not reflected
				// unless setBytes clears it.
				bytes = this.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

        
        if (logger.isLoggable(Level.FINER))
        	logger.exiting(UpdateInterpreter.class.getName(), "toBytes", bytes);
        
        return bytes;
    }
    

	/*******************************************************************
	 * Retrieves byte representation of the update, compressed using GZIP.
	 * The compressed bytes are computed once and kept.
	 * 
	 */
	public synchronized ByteArrayOutputStream getEncodedBytes() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(UpdateInterpreter.class.getName(), "getEncodedBytes");

		// Make sure the bytes are populated
		if (bytes == null)
			toBytes();

		if (encodedBytes == null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// finish must run before the buffer is read, or the GZIP trailer is missing and
				// the data cannot be decompressed.
				GZIPOutputStream os = new GZIPOutputStream(baos);
				os.write(bytes);
				os.finish();
				os.flush();
				os.close();
				// This is a simple variable assignment which makes this block atomic
				encodedBytes = baos;
			} catch (IOException e) {
				// On failure null is returned and the next call tries the compression again.
				encodedBytes = null;
				e.printStackTrace();
				if (logger.isLoggable(Level.FINE)) 
					logger.fine("getEncodedBytes(): exception[" + e.getMessage() + "] outputBuffer[" + baos + "] bytes[" + Arrays.toString(bytes) + "] encodedBytes[" + encodedBytes + "]" );
			}

		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(UpdateInterpreter.class.getName(), "getEncodedBytes");

		return encodedBytes;
	}
	

    
	/**
	 * Returns the sessionId recorded by {@link #endUpdate}, or null if it has not been set.
	 * @return value of sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}
	
	
	public long getFromVersion() {
		return fromVersion;
	}

	public void setFromVersion(long fromVersion) {
		this.fromVersion = fromVersion;
	}

	public void setBytes(byte[] bytes) {
		synchronized (this) {
			// The compressed copy is cleared with the raw bytes under one lock so the two never
			// disagree.
			this.bytes = bytes;
			encodedBytes = null;
		}
	}
	
	/**
	 * @return the timeStamp
	 */
	public long getTimeStamp() {
		return timeStamp;
	}


	/**
	 * @param timeStamp the time to set
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}


	public void setUpdatedSelector(Selector selector) {
		this.updatedSelector = selector;
        
	}
	
	public Selector getUpdatedSelector() {
		return updatedSelector;
	}


	/**
	 * @return the updateSpan of this UpdateInterpreter. This will return -1 if updatedSelector is null
	 */
	public long getSpan() {
		long span = -1;
		if (getUpdatedSelector() != null)
			span = getUpdatedSelector().getVersion() - getFromVersion();
		return span;
	}

	/**
	 * @return whether this UpdateInterpreter is cached
	 */
	public boolean isCached() {
		return isCached;
	}

	/**
	 * @param isCached to set
	 */
	public void setCached(boolean isCached) {
		this.isCached = isCached;
	}
	
}
