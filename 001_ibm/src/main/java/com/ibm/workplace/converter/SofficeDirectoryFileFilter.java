package com.ibm.workplace.converter;

import java.io.File;
import java.io.FilenameFilter;

/*
 * A file filter class based on name to find soffice directory.
*/
public class SofficeDirectoryFileFilter implements FilenameFilter {

    /**
     * Matches by name prefix only; it does not check whether the entry is actually a directory.
     */
    public boolean accept(File dir, String name) {
        boolean fileFound = false;
        String filter = "com.ibm.productivity.tools.base.app";
        if (name.startsWith(filter)) {
            fileFound = true;
        }

        return fileFound;
    }
}
