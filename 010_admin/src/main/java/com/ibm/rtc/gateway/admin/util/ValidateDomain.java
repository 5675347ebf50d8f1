package com.ibm.rtc.gateway.admin.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for validating domain strings. Main method is:
 * static List isDomainValid(List domains).
 *
 */

public class ValidateDomain {

	 /**
	 * Takes a List of domains (or restricted domains)
	 * and checks them against valid rules:
	 * 1. The domain must not end in a known bad tld,
	 * and
	 * 2. The domain labels may only contain the characters
	 * a to z, 0 to 9, '-' and '_', and must not start or end with '-' or '_'.
	 * IP addresses are accepted as they are.
	 * @param domainsList
	 * @return null if all domains are valid, otherwise a list holding the
	 * error code and the first invalid domain
	 */
	static public List isDomainValid(List domainsList) {
		List invalidDomains = new ArrayList();
 		//Find out what the invalid domains are
        Iterator i = domainsList.iterator();
        	while (i.hasNext()) {
        	    String s = ((String)i.next()).toLowerCase();
        	    // A domain with a leading dot gets error code 2.
        	    if (s.indexOf(".") == 0) {
            		invalidDomains.add("2");
                	invalidDomains.add(s);
                    return invalidDomains;
        	    }
        	    
        	    // Four dot-separated groups of one to three digits pass as an IP address; the
        	    // range of each group is not checked.
        	    if (matchIPDomain(s)) continue;
        	    //check that the prefixes and suffixes of the labels are valid
        	    String[] tldLabels = Pattern.compile("[\\.]").split(s);
        	    for (int j=0; j<tldLabels.length; ++j) {
        	        if (tldLabels[j].startsWith("_") || tldLabels[j].endsWith("_") ||
        	                tldLabels[j].startsWith("-") || tldLabels[j].endsWith("-")) {
            	        invalidDomains.add("2");
            	        invalidDomains.add(s);
            	        return invalidDomains;
        	        }
        	    }
        	    
    	        // Test strings to make sure they don't breach known guidelines
        	    // This rejects internationalized domains.
        	    if (!Pattern.compile("(\\*\\.)?[a-z0-9\\-_]++(\\.[a-z0-9\\-_]++)++").matcher(s).matches()) {
        	        invalidDomains.add("2");
        	        invalidDomains.add(s);
        	        return invalidDomains;
        	    }

        	    String tld = s.substring(s.lastIndexOf('.') + 1);
    	        // Code 1 marks a listed bad top-level domain; it is checked only after the format
    	        // checks pass.
    	        if (AdminConstants.badTLDs.contains(tld)) {
        	        invalidDomains.add("1");
        	        invalidDomains.add(s);
        	        return invalidDomains;
    	        }
        	}
    	// Returns null only when every domain passed, so an empty list gives null.
    	return null;
	}

    public static boolean matchIPDomain(String s) {

        Pattern p = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
        Matcher m = p.matcher(s);

        if (m.matches())
            return true;
        else
            return false;

    }

}
