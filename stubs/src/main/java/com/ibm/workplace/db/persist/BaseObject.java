/* Stand-in for the platform's persistence layer (com.ibm.workplace.db.persist): the base of stored objects: object id, new flag and per-field dirty bits. */
package com.ibm.workplace.db.persist;

import java.io.Serializable;
import java.util.BitSet;

public class BaseObject implements Persistable, Serializable {

	private static final long serialVersionUID = 1L;

	private String _oid;
	private boolean _isNew = true;
	private BitSet _bits = new BitSet();

	public BaseObject() {
	}

	/** A stored object of this object id. */
	public BaseObject(String oid) {
		_oid = oid;
	}

	public String getOid() {
		return _oid;
	}

	public void setOid(String oid) {
		_oid = oid;
	}

	public boolean isNew() {
		return _isNew;
	}

	public void setNew(boolean isNew) {
		_isNew = isNew;
	}

	public boolean getBit(int index) {
		return _bits.get(index);
	}

	public void setBit(int index, boolean value) {
		_bits.set(index, value);
	}

	protected Object clone() throws CloneNotSupportedException {
		BaseObject copy = (BaseObject) super.clone();
		copy._bits = (BitSet) _bits.clone();
		return copy;
	}
}
