package com.ibm.rtc.polled;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Descriptor is a variable tuple of key and version and a fixed delimiter for embedding in strings.
 * It is used in selectors which are strings. A collection of Descriptors is a selector.
 */

public class Descriptor implements Comparable<Object>, Serializable
{
	private static final long serialVersionUID = -8404352331064671509L;
	
public final static String ITEM_DELIM = ";";    //$NON-NLS-1$
public static final String KEY_DELIM = ":"; 	//$NON-NLS-1$

// URL encoded versions of above.
public final static String ITEM_DELIM_ENC = "%3b";    //$NON-NLS-1$
public static final String KEY_DELIM_ENC = "%3a"; 	//$NON-NLS-1$

private long version;
private String key;

// Parameterless constructor is provided to support serialization.

protected Descriptor()
{}

protected Descriptor(String key, long version)
{
	this.key = key;
	this.version = version;
}

protected Descriptor(Descriptor descriptor)
{
	this(descriptor.getKey(), descriptor.getVersion());
}

public String getKey()
{
	return key;
}

public long getVersion()
{
	return version;
}

/**
 * Verifies that the supplied descriptor matches this descriptor.
 * Uses case sensitive comparison of the keys.
 * @param o Descriptor to match.
 * @return true if the supplied descriptor equals this one.
 */

@Override
public boolean equals(Object o)
{
	if (o instanceof Descriptor)
	{
		Descriptor d = (Descriptor)o;
		// Equality needs both the same key, compared case-sensitively, and the same version;
		// hashCode uses the "key:version" string, consistent with this.
		return key.equals(d.key) && version == d.version;
	}
	return false;
}

@Override
public int hashCode()
{
	return toString().hashCode();
}


@Override
public String toString()
{
// TODO: optimize!
// consider caching this method, if that's possible in Java.
	return key + KEY_DELIM + version;
}

/**
 * Compare two sets of unsorted descriptors to determine if they have differences.
 * @param array of Descriptors.
 * @param array of Descriptors.
 * @return true if the arrays contain the same descriptors.
 * @exception NullPointerException if either argument is null.
 * Side-effects:
 *    May sort descriptor array before comparison.
 */
static boolean compare (Descriptor[] sourceList, Descriptor[] targetList)
{
	if (sourceList.length == targetList.length)
	{
		// Sorting orders by key only; Arrays.sort on objects is stable, so entries with equal keys
		// keep their input order, and Arrays.equals then also compares versions. Both caller
		// arrays are reordered in place.
		Arrays.sort(sourceList);   // changes order only
		Arrays.sort(targetList);   // changes order only
		return Arrays.equals(sourceList,targetList);
	}
	return false;
}

/**
 * Compares one descriptor to another by key ignoring version
 */
@Override
public int compareTo(Object o) {
	// Orders by key alone, so two descriptors can compare as 0 while equals returns false because
	// their versions differ.
	return key.compareTo((((Descriptor)o).key));
}

/**
 * Set the version of this Descriptor.
 * This method is Idempotent.
 *
 */
public void setVersion(long version) {
	this.version = version;
}
}
