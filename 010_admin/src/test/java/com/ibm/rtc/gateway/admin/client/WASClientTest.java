/*
 * Puts an authentication entry with alias gw/xmpp into the security configuration that the config
 * service returns, then expects WASClient to list that alias.
 */
package com.ibm.rtc.gateway.admin.client;

import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.junit.Test;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;

/** The application server client reads the authentication aliases of the server's security configuration. */
public class WASClientTest {

	@Test
	public void listsTheAuthenticationAliases() throws Exception {
		ConfigService cs = ConfigServiceFactory.getConfigService();
		Session s = new Session();
		// Attributes alias and userId make up one entry, which is appended to the authDataEntries
		// list of the first Security= object.
		AttributeList entry = new AttributeList();
		entry.add(new Attribute("alias", "gw/xmpp"));
		entry.add(new Attribute("userId", "gw"));
		((List) cs.getAttribute(s, cs.resolve(s, "Security=")[0], "authDataEntries")).add(entry);

		assertTrue(new WASClient().getAuthenticationAliases().contains("gw/xmpp"));
	}
}
