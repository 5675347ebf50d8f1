/*
 * Stand-in for the application server's user directory schema names.
 */
package com.ibm.websphere.wim;

public interface SchemaConstants {

	String DO_ENTITIES = "entities";
	String DO_CONTROLS = "controls";
	String DO_IDENTIFIER = "identifier";
	String PROP_EXPRESSION = "expression";
}
