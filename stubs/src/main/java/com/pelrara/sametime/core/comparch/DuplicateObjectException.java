// Stand-in for the community server toolkit: a session or component name that is already taken.
package com.pelrara.sametime.core.comparch;

public class DuplicateObjectException extends Exception {
    private static final long serialVersionUID = 1L;

    public DuplicateObjectException(String name) {
        super("Duplicate object: " + name);
    }
}
