// Stand-in for a SIP servlet container: javax.servlet.sip.Address over a JAIN SIP address and the
// parameters (such as the tag) of the header that holds it.
package stubs.sipcontainer;

import java.text.ParseException;

import javax.servlet.sip.Address;
import javax.servlet.sip.URI;
import javax.sip.header.Parameters;

final class Addr {
	final javax.sip.address.Address address;
	final Parameters params;

	private Addr(javax.sip.address.Address address, Parameters params) {
		this.address = address;
		this.params = params;
	}

	static Address wrap(javax.sip.address.Address address, Parameters params) {
		return Wrap.make(Address.class, new Addr(address, params));
	}

	public URI getURI() {
		return Uri.wrap(address.getURI());
	}

	public void setURI(URI uri) {
		address.setURI(Uri.of(uri));
	}

	public String getDisplayName() {
		return address.getDisplayName();
	}

	public String getParameter(String name) {
		return params == null ? null : params.getParameter(name);
	}

	public void setParameter(String name, String value) {
		try {
			params.setParameter(name, value);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public Address clone() {
		// A clone gets no header parameters, so its getParameter gives null, unlike the SIP
		// servlet API, whose clone keeps the parameters.
		return wrap((javax.sip.address.Address) address.clone(), null);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Addr && address.equals(((Addr) o).address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

	@Override
	public String toString() {
		return address.toString();
	}
}
