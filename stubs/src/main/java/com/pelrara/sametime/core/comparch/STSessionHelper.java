// Stand-in for the community server toolkit: capabilities of the toolkit version.
package com.pelrara.sametime.core.comparch;

public class STSessionHelper {
    private static final STSessionHelper s_instance = new STSessionHelper();

    public static STSessionHelper getInstance() {
        return s_instance;
    }

    /** This toolkit encodes privacy lists in the plain form. */
    public boolean isGroupPrivacySupported() {
        return false;
    }
}
