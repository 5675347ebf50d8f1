package com.ibm.rtc.polled;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.DataFormatException;

import org.apache.commons.codec.binary.Base64;

/**
 * This class encapsulates a collection of {@link #com.ibm.rtc.polled.Descriptor} used to describe a state of a system of containers. This state may be uncomplete the context the 
 * Selector is used. The Selector identifies @Descriptor by their container key and applies this way a namespacing of the Selector.  
 *
 */
public class Selector implements Serializable, Comparable<Selector> {

	private static final long serialVersionUID = -2222591003592778129L;
	
	private static final String REG_EX = "[:;]";

	private Descriptor[] descArray = null;
	private long version = 0L;

	private static final Map<String,Selector> emptyMap = new HashMap<String, Selector>(0);

	/**
	 * Writes each entry as key,selector and joins the entries with '/', then Base64-encodes the
	 * result; an empty map yields an empty array.
	 */
	public static byte[] encode(Map<String,Selector> m) throws IOException {
		
		byte[] result = "".getBytes();
		
		if (false == m.isEmpty()) {

			StringBuffer sbResult = new StringBuffer();
			Iterator<Entry<String, Selector>> i = m.entrySet().iterator();
			
			while (i.hasNext()) {
				Entry<String, Selector> e = i.next();
				sbResult.append(e.getKey());
				sbResult.append(",");
				sbResult.append(e.getValue().toString());
				sbResult.append("/");			
			}
			// Drops the trailing separator, e.g. "a,x:3;7/b,y:1;2/" becomes "a,x:3;7/b,y:1;2".
			sbResult.deleteCharAt(sbResult.lastIndexOf("/"));
			result = Base64.encodeBase64(sbResult.toString().getBytes());
		}

		return result;
	}

	public static Map<String,Selector> decode(byte[] b) throws IOException, DataFormatException, NumberFormatException {

		// An empty input returns the shared static empty map, so callers must not add to the
		// result in that case.
		Map<String,Selector> result = Selector.emptyMap;

        if (b.length > 0) {
        	
        	result = new HashMap<String,Selector>(1, 1.0f);

            b = Base64.decodeBase64(b);
            
            int i = 0, p=0;
            String currentToken = null;
            Selector currentSelector = null;

            // Walks the decoded bytes: ',' ends a map key, ':' a descriptor key, ';' a descriptor
            // version, and '/' a selector version.
            do {
        		switch (b[i++]) {
        		case ',':
        			currentToken = new String(b,p,i-1-p);
        			currentSelector = new Selector();
        			result.put(currentToken, currentSelector);
        			// Advancing i a second time skips the byte after each separator, so every
        			// token after a separator must be at least one byte long.
        			p = i++;
        			break;
        		case '/':
                	currentToken = new String(b,p,i-1-p);
                	currentSelector.setVersion(Long.parseLong(currentToken));
        			p = i++;
        			break;
        		case ':':
                	currentToken = new String(b,p,i-1-p);
        			p = i++;
        			break;
        		case ';':
        			currentSelector.addDescriptor(currentToken, Long.parseLong(new String(b,p,i-1-p)));
        			p = i++;
        			break;
        		}
        	} while (i < b.length);
        	
        	// catch very last version number of last selector
            if (null != currentSelector && currentSelector.getVersion() == 0) {
            	currentSelector.setVersion(Long.parseLong(new String(b,p,b.length-p)));
            }
           
        }

        return result;
	}
	
	/**
	 * Constructor to create a new instance.
	 */
	public Selector() {
		descArray = new Descriptor[0];
	}
	
	/**
	 * Creates a new Selector from the encoded {@link String} parameter. It is expected for this parameter to have the format
	 * <i>key1:version1;key2:version2;...;keyN:versionN;greatest-version-number</i> 
	 * @param s A String encoded Selector.
	 */
	public Selector(String s) {
		
        int i = 0, p=0, h=0;
        String currentToken = null;
        Descriptor currentDescriptor = null;
        
        // count ':' to estimate needed size of selector array
        int c = 0;
        for (int n=0; n<s.length(); n++) {
        	if (s.charAt(n) == ':') {
        		c++;
        	}
        }
        
    	descArray = new Descriptor[c];

        do {
    		switch (s.charAt(i++)) {
    		case ':':
    			currentToken = s.substring(p,i-1);
    			p = i;
    			break;
    		case ';':
            	long nV = Long.parseLong(s.substring(p,i-1));
            	currentDescriptor = new Descriptor(currentToken, nV);
            	descArray[h++] = currentDescriptor;
    			p = i;
    			break;
    		}
    	} while (i < s.length());
    	
    	// catch very last version number of last descriptor
        if (0 == getVersion() && p <= s.length()-1) {
        	setVersion(Long.parseLong(s.substring(p, s.length())));
        }

        // Descriptors are kept sorted so that equals and hashCode, which compare arrays element by
        // element, do not depend on insertion order.
        Arrays.sort(descArray);
	}
	
	/**
	 * Creates a deep copy of this Selector.
	 * @return a deep copy of a Selector
	 */
	public synchronized Selector getClone() {
		
		Selector clone = new Selector();

		clone.setVersion(version);
		
		clone.descArray = new Descriptor[descArray.length];
		
		for (int i=0; i<descArray.length; i++) {
			clone.descArray[i] = new Descriptor(descArray[i]);
		}
		
		Arrays.sort(clone.descArray);
		
		return clone;
	}

	/**
	 * Adds a container Descriptor to the list of selected containers.
	 * @param k A unique container id
	 * @param v The container's version number
	 */
	public synchronized void addDescriptor(String k, long v) {
		
		if (null == descArray) {
			descArray = new Descriptor[1];
			descArray[0] = new Descriptor(k,v);
		}
		else {
			// Grows the array by one on each add; a repeated key is not detected and results in
			// two descriptors.
			Descriptor[] tArray = new Descriptor[descArray.length+1];
			System.arraycopy(descArray, 0, tArray, 0, descArray.length);
			tArray[descArray.length] = new Descriptor(k,v);
			descArray = tArray;			
		}
		
		if (descArray.length > 1) {
			Arrays.sort(descArray);	
		}
	}

	/**
	 * Removes a single Descriptor from this Selector.
	 * @param k The container key to be removed
	 */
	public synchronized void removeDescriptor(String k) {
		
		if (null != descArray) {
			// Keeps the descriptors of other keys; an absent key leaves the array as it was.
			Descriptor[] t = new Descriptor[descArray.length];
			int h = 0;
            for (int i=0; i<descArray.length; i++) {
                 if (! descArray[i].getKey().equals(k)) {
                     t[h++] = descArray[i];
                 }
            }
            descArray = Arrays.copyOf(t, h);
            
            if (descArray.length > 1) {
                Arrays.sort(descArray);
            }
		}
	}
	
	/**
	 * Updates a single Descriptor of this Selector.
	 * @param k The container key of the Descriptor to be updated
	 * @param v The new container version number
	 */
	public synchronized void updateDescriptor(String k, long v) {
        // Changes the matched descriptor in place, so the sort order is left unchanged.
        for (Descriptor d: descArray) {
        	if (d.getKey().equals(k)) {
        		d.setVersion(v);
        		break;
        	}
        }
	}

	/**
	 * Resets this Selector to default values.
	 */
	public synchronized void reset() {
		for (Descriptor d: descArray) {
			d.setVersion(0);
		}
		version = 0;
	}

	/**
	 * Tests whether or not this Selector is in default state.
	 * @return {@code TRUE} if and only if all contained Descriptors and this Selectors own version number are equal 0
	 */
	public synchronized boolean isReset() {
		boolean isReset = true;
		if (0 == version) {
			for (Descriptor d: descArray) {
				if (0 != d.getVersion()) {
					isReset = false;
					break;
				}
			}
		}
		else {
			isReset = false;
		}
		return isReset;
	}
	
	@Override
	public synchronized String toString() {

		StringBuffer sb = new StringBuffer();
		
		for (Descriptor d : descArray) {
			sb.append(d.getKey());
			sb.append(":");
			sb.append(d.getVersion());
			sb.append(";");
		}
		sb.append(version);
		
		return sb.toString();
	}
	
	/**
	 * Returns a String representation of this Selector that is safe to be send over http.
	 * @return A URLencoded String representation of this Selector
	 */
	public synchronized String toUrlEncodedString() {

		StringBuffer sb = new StringBuffer();
		
		for (Descriptor d : descArray) {
			sb.append(d.getKey());
			sb.append("%3a");
			sb.append(d.getVersion());
			sb.append("%3b");
		}
		sb.append(version);
		
		return sb.toString();
	}

    @Override
    public synchronized int hashCode() {
    	
    	// Leaves the version out, so selectors differing only in version share a hash, which is
    	// consistent with equals.
    	return Arrays.hashCode(this.descArray);
    }

	/**
	 * Two selectors are deemed equal if and only if all of their descriptors and version number are equal.
	 */
    @Override
    public synchronized boolean equals(Object obj) {
    	
    	boolean result = false;
    	
    	if (obj instanceof Selector) {
    		Selector other = (Selector)obj;
    		result =  Arrays.equals(descArray, other.descArray) && version == other.getVersion();
    	}
    	return result;
    }

	public synchronized boolean contains(String k) {
		
		boolean isContained = false;
		for (Descriptor d : descArray) {
			if (d.getKey().equals(k)) {
				isContained = true;
				break;
			}
		}
		
		return isContained;
	}

	/**
	 * Sets the version number of this Selector to the given parameter value.
	 * @param version The new version number
	 */
	public synchronized void setVersion(long version) {
		this.version = version;
	}
	
	/**
	 * @return This Selector's version number
	 */
	public synchronized long getVersion() {
		return version;
	}

	/**
	 * @return The number of Descriptors contained in this Selector
	 */
	public synchronized int length() {
		return descArray.length;
	}

	/**
	 * @return The Descriptor at the given index of this Selector
	 * @throws AIOBE if the given index is either negative or beyond the Selectors length (see {@link #length()})
	 */
	public synchronized Descriptor getDescriptor(int n) throws ArrayIndexOutOfBoundsException {
		return descArray[n];
	}
	
	/**
	 * Retrieves the Descriptor with the given key contained in this Selector. <i>Note:</i> This lookup method most likely process an 
	 * unbounded amount runtime.
	 * @param k The key of the Descriptor to be returned
	 * @return The Descriptor with the given key parameter
	 */
	public synchronized Descriptor getDescriptor(String k) {
		
		Descriptor dRet = null;
		
		for (Descriptor d: descArray) {
			if (d.getKey().equals(k)) {
				dRet = d;
				break;
			}
		}
		return dRet;
	}

	/**
	 * Increments this Selectors version number.
	 * @param v The value to add to the current version number
	 */
	public synchronized void incrementVersion(int v) {
		version += v;		
	}
	
	/**
	 * Increments this Selectors version number by one.
	 */
	public synchronized void incrementVersion() {
		incrementVersion(1);		
	}

	/**
	 * Resets this Selector to the version number of a new Selector parameter. If the given Selector parameter has, for example, an 
	 * insufficient set of Descriptors contained, this Selectors will get same insufficient set of Descriptors which may result in 
	 * incomplete replication.
	 * @param s The Selector from which the version number and Descriptor array is treated as source for the reset
	 */
	public synchronized void reset(Selector s) {
		if (null == s) {
			throw new NullPointerException("resetSelector is null: cannot reset");
		}
		descArray =  s.cloneDescriptorArray();
		version = s.getVersion();
	}

	/**
	 * Accessor to the array of Descriptors contained in this Selector. Synchronized to return a clones and deeply copied array.
	 * @return An array to A, a deep copy of the Descriptors contained in this Selector 
	 */
	public synchronized Descriptor[] cloneDescriptorArray() {
		Descriptor[] da = new Descriptor[descArray.length];
		for (int i=0; i<descArray.length; i++) {
			da[i] = new Descriptor(descArray[i]);
		}
		return da;
	}

	/**
	 * Two Selectors are compared by their versions via {@link Long#compareTo()}.
	 */
	@Override
	public synchronized int compareTo(Selector arg0) {
		// Orders by version alone, so compareTo can return 0 for selectors that equals treats as
		// different.
		return Long.valueOf(version).compareTo(arg0.getVersion());
	}
}
