/* Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): an object that can be stored. */
package com.ibm.workplace.db.persist;

public interface Persistable {
}
