/*
 * Holds inclusive character ranges added by addRange and reports whether a string has at least one
 * character inside any of them; null and empty strings give false.
 */
package com.ibm.rtc.gateway.admin.util;

import java.util.ArrayList;
import java.util.List;

public class GBCharacterChecker {

	private final List ranges = new ArrayList();
	
	public void addRange( int start, int end ) {
		ranges.add( new int[]{ start, end } );
	}
	
	public boolean stringInRange(String s) {
		if ( s == null )
			return false;
		
		for( int i = 0; i < s.length(); ++i ) {
			char c = s.charAt( i );
			for( int j = 0; j < ranges.size(); ++j ) {
				int[] range = (int[])ranges.get( j );
				if ( c >= range[0] && c <= range[1] ) {
					return true;
				}
			}
		}
		
		return false;
	}
	
}
