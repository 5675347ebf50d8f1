/*
 * Writes a temporary directory file for alice and bob and points the system property rtc.directory
 * at it before any test runs. Queries then go through the VMMService singleton. The file's entries
 * are keyed by user id, and the service reports each user's unique name as uid=<id>,o=local. The
 * second test finds the caller from a WSCredential placed in a Subject and read under
 * Subject.doAs.
 */
package com.ibm.rtc.common.vmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Properties;

import javax.security.auth.Subject;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.websphere.security.cred.WSCredential;

/** The user directory calls, over a directory of two people. */
public class VMMServiceTest {

	@BeforeClass
	public static void directory() throws Exception {
		File f = File.createTempFile("directory", ".properties");
		// Removed when the JVM exits.
		f.deleteOnExit();
		try (FileWriter w = new FileWriter(f)) {
			w.write("alice.cn=Alice Smith\nalice.mail=alice@example.com\nbob.cn=Bob Jones\nbob.mail=bob@example.com\n");
		}
		// Set in @BeforeClass so the path is in place before either test first calls getInstance.
		System.setProperty("rtc.directory", f.getPath());
	}

	@Test
	public void searchesAndFetches() throws Exception {
		final VMMService vmm = VMMService.getInstance();
		Properties alice = vmm.searchByLdapAttribute("mail", "alice@example.com");
		assertEquals("Alice Smith", alice.getProperty("cn"));
		assertEquals("uid=alice,o=local", alice.getProperty("uniqueName"));
		// A search with no match returns null, not empty Properties.
		assertNull(vmm.searchByLdapAttribute("mail", "nobody@example.com"));
		assertEquals("bob@example.com", vmm.getPropertiesByDN("uid=bob,o=local").getProperty("mail"));
		assertEquals("Bob Jones", vmm.getPropertiesByUniqueId("bob").getProperty("cn"));
		// A trailing wildcard on "b" matches bob's mail; alice has no cn or mail starting with
		// "b", so exactly one entry comes back.
		ArrayList<Properties> found = vmm.searchByLdapAttributes(new String[] { "cn", "mail" }, "b", null, null,
				new ArrayList<Properties>(), VMMService.WILDCARD_TRAILING);
		assertEquals(1, found.size());
		assertEquals("bob", found.get(0).getProperty("uid"));
	}

	@Test
	public void callerPropertiesComeFromItsCredential() throws Exception {
		Subject subject = new Subject();
		// The security name carries the mail address and the unique security name carries the
		// directory name.
		subject.getPublicCredentials().add(new WSCredential() {
			public String getSecurityName() {
				return "alice@example.com";
			}

			public String getUniqueSecurityName() {
				return "uid=alice,o=local";
			}
		});
		Properties p = Subject.doAs(subject, new PrivilegedExceptionAction<Properties>() {
			public Properties run() throws Exception {
				return VMMService.getInstance().getProperties();
			}
		});
		// The mail comes from the directory entry found through the credential.
		assertEquals("alice@example.com", p.getProperty("mail"));
	}
}
