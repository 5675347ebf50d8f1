package com.ibm.rtc.polled;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts the list of UpdateEvents for a session to a string buffer containing
 *  the updates using JSON format.
 */
public class JSONInterpreter extends UpdateInterpreter{
    
    private static Logger logger = Logger.getLogger(JSONInterpreter.class.getName());

    // File-level constants
    protected static final String start = "{\"update\":[";

    protected static final String addop = "add";
    protected static final String removeop = "remove";
    protected static final String removecn = "removeContainer";
    protected static final String changeop = "change";

    protected static final String emptyKey = "";
    
    protected static final String startRow = "{";
    protected static final String endRow   = "},";

    /**
     * Each chunk is followed by args[i]; string fields are closed by the next chunk's leading
     * quote, and time is emitted unquoted as the last value.
     */
    protected static final String[] updateRow = {
        "\"sid\":\"" ,
        "\",\"op\":\"" ,
        "\",\"cn\":\"" ,
        "\",\"type\":\"" ,
        "\",\"key\":\"" ,
        "\",\"value\":\"" ,
        "\",\"time\":" // followed by the time value
    };

    /**
     * Same layout as updateRow, but the value is written without quotes so an already-JSON object
     * or array is embedded as-is.
     */
    protected static final String[] updateJson = {
        "\"sid\":\"" ,
        "\",\"op\":\"" ,
        "\",\"cn\":\"" ,
        "\",\"type\":\"" ,
        "\",\"key\":\"" ,
        "\",\"value\":" ,
        ",\"time\":"
    };
    protected static final String endArray = "]";
    protected static final String end = "}";

    protected static final String	truncStrt = ",\"truncated\":[";
    /**
     * The trailing empty chunk adds nothing; with three args the last value is appended after
     * ",\"purged\":" and the row is closed by endRow.
     */
    protected static final String[] truncRow = {
            "\"cn\":\"" ,
            "\",\"retained\":" ,
            ",\"purged\":",
            ""  // used to close value
    };

    /**
     * These formatters are shared across all instances, so every call to format is wrapped in a
     * synchronized block on the formatter.
     */
    protected static final MessageFormat messageFormat = new MessageFormat(updateRow);
    protected static final MessageFormat jsonFormat = new MessageFormat(updateJson);
    protected static final MessageFormat truncFormat = new MessageFormat(truncRow);

    // instance storage
    protected String containerName = null;
    protected String containerType = null;
    protected StringBuilder buffer = null;
    protected StringBuilder jsonStrBuilder = null;
    /**
     * Set by convertToJsonString and prepareJsonStr; it is only meaningful during one conversion
     * call.
     */
    private boolean conversionRequired = false;
    protected Object args[] = null;
    protected StringBuilder truncBuffer = null;
    protected Object truncArgs[] = null;

    /**
     * Determine if a string is Json
     * @param s The String
     * @return true if s is JsonArray or JsonObject
     */
    protected boolean isJson(final String s){
        // Only the first and last characters are checked, so "{x}" counts as JSON; an empty string
        // returns false, and a null s throws.
        return (s.startsWith("{")&& s.endsWith("}")) || (s.startsWith("[")&& s.endsWith("]"));
    }

    /**
     * Lazily opens the update array; buffer staying null is what isEmpty reports as "no updates".
     */
    protected void ensureStarted(){
        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "ensureStarted");
        if(buffer == null){
            // Set up the storage for this session.
            args = new Object[7];
            buffer = new StringBuilder();
            buffer.append(start);
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "ensureStarted");
    }

    /**
     * The truncated section is built separately and only appended in endUpdate if at least one
     * container was truncated.
     */
    protected void ensureTrunStarted(){
        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "ensureTrunStarted");
        if(truncBuffer == null){
            // Set up the storage if we have a truncated list of containers.
            truncArgs = new Object[3];
            truncBuffer = new StringBuilder();
            truncBuffer.append(truncStrt);
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "ensureTrunStarted");
    }

    @Override
    public void beginContainer(String sid, String cn, String ct, int retained, int purged){
        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "beginContainer", new Object[]{cn, ct});
        containerName = cn;
        containerType = ct;
        // A non-negative retained count marks the container as truncated.
        if(0 <= retained){
            ensureTrunStarted();
            truncArgs[0] = cn;
            truncArgs[1] = retained;
            truncArgs[2] = purged;
            truncBuffer.append(startRow);
            synchronized(truncFormat){
                truncFormat.format(truncArgs, truncBuffer, null);
            }
            truncBuffer.append(endRow);
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "beginContainer");
    }

    @Override
    public void itemAdded(String sid, String key, Object value, long kind, long time){
        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "itemAdded", new Object[]{sid, key, value});
        // Fail fast when the container name or session id is missing or empty.
        containerName.charAt(0);
        sid.charAt(0);

        ensureStarted();

        // When key is null the value text is sent instead; a null key together with a null value
        // throws here.
        String str = (key != null) ? key : value.toString();

        args[0] = sid;
        args[1] = addop;
        args[2] = containerName;
        args[3] = containerType;
        // Adds always send an empty key; the payload travels in the value field.
        args[4] = emptyKey;
        args[6] = String.valueOf(time);

        buffer.append(startRow);
        if (isJson(str)) {
            args[5] = str;
            synchronized(jsonFormat){
            	jsonFormat.format(args, buffer, null);
            }
        }else {
            args[5] = convertToJsonString(str);
            synchronized(messageFormat){
            	messageFormat.format(args, buffer, null);
            }
        }
        buffer.append(endRow);
        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "itemAdded");
    }

    @Override
    public void itemChanged(String sid, String key, Object value, long kind, long time){
        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "itemChanged", new Object[]{sid, key, value});
        // Fail fast when the container name or session id is missing or empty.
        containerName.charAt(0);
        sid.charAt(0);

        ensureStarted();

        // A null value is written unquoted through jsonFormat, so it appears as the JSON literal
        // null.
        String str = null;
        if (value != null) {
        	str = value.toString();
        }
        args[0] = sid;
        args[1] = changeop;
        args[2] = containerName;
        args[3] = containerType;
        args[4] = convertToJsonString(key);
        args[6] = String.valueOf(time);

        buffer.append(startRow);
        if (str != null && !isJson(str)) {
            args[5] = convertToJsonString(str);
            synchronized(messageFormat){
            	messageFormat.format(args, buffer, null);
            }
        }
        else {
            args[5] = str;
            synchronized(jsonFormat){
            	jsonFormat.format(args, buffer, null);
            }
        }
        buffer.append(endRow);
        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "itemChanged");        
    }

    @Override
    public void itemRemoved(String sid, String key, Object value, long kind, long time){
        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "itemRemoved", new Object[]{sid, key, value});
        // Fail fast when the container name or session id is missing or empty.
        containerName.charAt(0);
        sid.charAt(0);

        ensureStarted();

        String str = (key != null) ? key : value.toString();

        args[0] = sid;
        args[1] = removeop;
        args[2] = containerName;
        args[3] = containerType;
        // The same text is used for both key and value; the key is always escaped, the value
        // only in the non-JSON branch.
        args[4] = convertToJsonString(str);
        args[5] = str;
        args[6] = String.valueOf(time);
        
        buffer.append(startRow);
        if (isJson(str)) {
            synchronized(jsonFormat){
            	jsonFormat.format(args, buffer, null);
            }
        }else {
            args[4] = args[5] = convertToJsonString(str);
            synchronized(messageFormat){
            	messageFormat.format(args, buffer, null);
            }
        }
        buffer.append(endRow);
        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "itemRemoved");
    }

    @Override
    public void endContainer(String cn){
        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "endContainer", cn);
        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "endContainer");
    }

    @Override
    public void removeContainer(String sid, String cn, String ct){
        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "removeContainer", cn);
        // Fail fast when the container name or session id is missing or empty.
        cn.charAt(0);
        sid.charAt(0);
        ensureStarted();
        
        args[0] = sid;
        args[1] = removecn;
        args[2] = cn;
        args[3] = ct;
        args[4] = emptyKey;
        args[5] = emptyKey;
        // A container removal has no time, so 0 is written in the time field.
        args[6] = 0;

        buffer.append(startRow);
        synchronized(messageFormat){
        	messageFormat.format(args, buffer, null);
        }
        buffer.append(endRow);
        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "removeContainer");
    }

    @Override
    public boolean isEmpty(){
        if (logger.isLoggable(Level.FINER))
            logger.finer("isEmpty():  buffer["+buffer+"]");

        // True until the first update is recorded or setBytes supplies a buffer.
        return buffer == null;
    }

    @Override
    public void endUpdate(String sid, Selector selector){
        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "endUpdate", new Object[]{sid, selector});
        super.endUpdate(sid, selector);
        // The guard makes closing happen once; calling endUpdate again does not append a second
        // "]" or "}".
        if( ! this.isEnded){
        	if((null != buffer) && 0 < buffer.length()){
        		// Each row ends with "},", so the last comma is stripped to keep the array valid.
        		if(buffer.charAt(buffer.length() - 1) == ',') buffer.deleteCharAt(buffer.length()-1);
        		buffer.append(endArray);
        		if(null != truncBuffer){
        			// Also strips the trailing comma of the last truncated row before that section
        			// is appended.
        			if(truncBuffer.charAt(truncBuffer.length() - 1) == ',') truncBuffer.deleteCharAt(truncBuffer.length()-1);
        			buffer.append(truncBuffer);
        			buffer.append(endArray);
        		}
        		buffer.append(end);
        	}
        	this.isEnded = true;
        }
        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "endUpdate");
    }

    @Override
    public String toString(){
        if (logger.isLoggable(Level.FINEST))
            logger.finest("toString():  buffer["+buffer+"]");

        return buffer==null ? "" : buffer.toString();
    }

    @Override
    public void setBytes(byte[] b){
        super.setBytes(b);
        // Uses the platform default charset to decode the bytes.
        buffer = new StringBuilder(new String(b));
    }

    /**
     * Return the format we play nice with...
     * 
     * Anything else should implement a like subclass.
     * 
     * @return json
     */
    @Override
    public String getFormat(){
    	return "json";
    }
    
    /**
     * Returns the JSON String representation of given string.
     * 
     * @param str String to be converted to JSON string.
     * @return Returns the original string, unless a conversion is required, then the converted string is returned.
     */
    protected String convertToJsonString(String str) {
		if (str == null)
			return str;

		if (jsonStrBuilder == null) {
			// The builder is reused across calls and cleared in prepareJsonStr, so it is sized
			// only by the first string seen.
			jsonStrBuilder = new StringBuilder(str.length() + 8);
		}
		conversionRequired = false;
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
	            // Characters before the first one needing escape are copied in one step by
	            // prepareJsonStr; after that every character is appended.
	            case '"':  if (!conversionRequired) prepareJsonStr(str,i); jsonStrBuilder.append("\\\""); break;
				case '\\':
					if (!conversionRequired) prepareJsonStr(str, i);
					jsonStrBuilder.append("\\\\");
					break;
				case '/':
					if (!conversionRequired) prepareJsonStr(str, i);
					jsonStrBuilder.append("\\/");
					break;
				case '\b':
					if (!conversionRequired) prepareJsonStr(str, i);
					jsonStrBuilder.append("\\b");
					break;
				case '\f':
					if (!conversionRequired) prepareJsonStr(str, i);
					jsonStrBuilder.append("\\f");
					break;
				case '\n':
					if (!conversionRequired) prepareJsonStr(str, i);
					jsonStrBuilder.append("\\n");
					break;
				case '\r':		
					if (!conversionRequired) prepareJsonStr(str, i);
					jsonStrBuilder.append("\\r");
					break;
				case '\t':
					if (!conversionRequired) prepareJsonStr(str, i);
					jsonStrBuilder.append("\\t");
					break;
				default:
					if (ch < 0x20 || ch > 0x7e) {
						if (conversionRequired == false) {
							prepareJsonStr(str, i);
						}
						String ss = "000" + Integer.toHexString(ch);
						jsonStrBuilder.append("\\u" + ss.substring(ss.length() - 4));
					} else {
						if (conversionRequired) {
							jsonStrBuilder.append(ch);
						}
					}
			}
		}
		// When nothing needed escaping the original instance is returned, avoiding a copy.
		return (conversionRequired)?jsonStrBuilder.toString():str;
	}
    /**
     * Prepare the cached buffer for JSON string manipulation.  This is called whenever we detect a conversion is required.
     * @param in String that was passed to the convertJSONString method
     * @param ix Index where we hit our first conversion required.
     */
	private void prepareJsonStr(String in, int ix) {
		// Clears leftovers from a previous conversion before copying the unescaped prefix in[0,
		// ix).
		jsonStrBuilder.delete(0, jsonStrBuilder.length());
		jsonStrBuilder.append(in.subSequence(0, ix));
		conversionRequired = true;
	}
}
