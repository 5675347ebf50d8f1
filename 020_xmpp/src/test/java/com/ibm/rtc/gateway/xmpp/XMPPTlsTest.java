/*
 * Sets up server-to-server TLS with certificate authentication both ways between the gateway and a
 * prosody peer. It then checks three things: the link's outgoing connection is secure, a chat
 * message from alice crosses into the core, and prosody's log shows SASL EXTERNAL accepted from
 * gw.test. Class setup builds the certificates, points the JVM's key and trust stores at them, and
 * starts the peer with settings that require encryption and secure authentication. Only then does
 * it start the gateway. Teardown stops both through XMPPConnectorTest.
 */
package com.ibm.rtc.gateway.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The link with the community's transport 1: STARTTLS, then SASL EXTERNAL on the certificates of gw.test and
 * xmpp.test (made here by openssl under one test authority), both ways with prosody.
 */
public class XMPPTlsTest {

	@BeforeClass
	public static void start() throws Exception {
		File dir = new File("target/tls").getAbsoluteFile();
		dir.mkdirs();
		// One shell script run in target/tls first makes a self-signed CA valid for two days. For
		// each of xmpp.test and gw.test it then makes a key, a CSR and a CA-signed certificate
		// carrying that name as subjectAltName, usable for both server and client auth. The `||
		// exit 1` ends the script with status 1 on any failure inside the loop. The gw.test key
		// and certificate go into gw.p12, and the CA alone goes into trust.p12, which is removed
		// first so keytool starts from an empty store.
		String script = "cd " + dir + " && openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 2 -subj '/CN=test ca'"
				+ " && for d in xmpp.test gw.test; do openssl req -newkey rsa:2048 -nodes -keyout $d.key -out $d.csr -subj /CN=$d"
				+ " && printf 'subjectAltName=DNS:'$d'\\nextendedKeyUsage=serverAuth,clientAuth\\n' > $d.ext"
				+ " && openssl x509 -req -in $d.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out $d.crt -days 2 -extfile $d.ext || exit 1; done"
				+ " && openssl pkcs12 -export -in gw.test.crt -inkey gw.test.key -out gw.p12 -passout pass:secret"
				+ " && rm -f trust.p12 && keytool -importcert -noprompt -file ca.crt -alias ca -keystore trust.p12 -storetype PKCS12 -storepass secret";
		Process p = new ProcessBuilder("sh", "-c", script).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		// A non-zero exit fails the whole class setup, and the script's combined output stays in
		// out.txt.
		assertEquals(0, p.waitFor());
		// The default SSL context reads these standard properties, so code that uses it presents
		// the gw.test identity and trusts only the test CA.
		System.setProperty("javax.net.ssl.keyStore", dir + "/gw.p12");
		System.setProperty("javax.net.ssl.keyStorePassword", "secret");
		System.setProperty("javax.net.ssl.trustStore", dir + "/trust.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		XMPPConnectorTest.startPeer("ssl = { certificate = '" + dir + "/xmpp.test.crt'; key = '" + dir + "/xmpp.test.key'; cafile = '"
				+ dir + "/ca.crt' }\ns2s_require_encryption = true\ns2s_secure_auth = true\n");
		XMPPConnectorTest.startGateway(1);
	}

	@AfterClass
	public static void stop() throws Exception {
		XMPPConnectorTest.stop();
	}

	@Test(timeout = 60000)
	public void linkIsEncryptedAndAuthenticatedByCertificates() throws Exception {
		assertTrue(XMPPConnectorTest.awaitLink().getOutConnectionInstance().isSecure());
		XMPPConnectorTest.alice.send("<message to='dave@gw.test' type='chat'><body>over tls</body></message>");
		// The message first shows up as a session start, which is handed back to the core. Only
		// after that is the instant message awaited.
		SessionEventImpl start = (SessionEventImpl) LocalConnector.INSTANCE.await("startSession");
		XMPPConnectorTest.core.onStartSession(start);
		assertEquals("over tls", ((ImEventImpl) LocalConnector.INSTANCE.await("instantMessage")).getMessage());
		// the gateway's own link took SASL EXTERNAL, whatever the order of prosody's features after TLS
		assertTrue(new String(Files.readAllBytes(new File("target/prosody/prosody.log").toPath())).contains("Accepting SASL EXTERNAL identity from gw.test"));
	}
}
