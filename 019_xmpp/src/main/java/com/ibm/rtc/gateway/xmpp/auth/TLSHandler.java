/*
 * Provides the shared TLS support for XMPP stream handlers: qualified names for stream and TLS
 * elements, settings loaded once from xmpp.properties on the classpath, and construction of an
 * SSLContext. getSSLContext first asks the application server's JSSEHelper for a named SSL
 * configuration when the WAS_HOME environment variable is set. If that throws SSLException, it
 * builds key and trust managers from the store files and passwords that SSLRepertoire describes.
 * receiveStreamError drains a stream error element from an XMLReader and logs its condition names
 * and text.
 */
package com.ibm.rtc.gateway.xmpp.auth;

import com.ibm.rtc.gateway.xmpp.util.SSLRepertoire;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.websphere.ssl.JSSEHelper;
import com.ibm.websphere.ssl.SSLException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class TLSHandler {

  private static String className = TLSHandler.class.getName();
  private static Logger logger = Logger.getLogger(className);

  /**
   * QName equality compares only the namespace URI and the local part, so the prefixes used in
   * incoming XML do not affect matches against these constants.
   */
  protected static final QName STREAM = new QName("http://etherx.jabber.org/streams",
                                                  "stream");
  protected static final QName STREAM_ERROR = new QName("http://etherx.jabber.org/streams",
                                                        "error");
  protected static final QName STREAM_FEATURES = new QName("http://etherx.jabber.org/streams",
                                                           "features");
  protected static final QName STARTTLS = new QName("urn:ietf:params:xml:ns:xmpp-tls",
                                                    "starttls");
  protected static final QName PROCEED = new QName("urn:ietf:params:xml:ns:xmpp-tls", "proceed");

  /**
   * Cached settings shared by all instances and filled by the first successful getProperties call;
   * null means nothing has been loaded yet.
   */
  private static Properties properties = null;

  protected int getSSLPort() {
    return 5269;
  }

  /**
   * Returns a wait limit in seconds, which TLSHandlerIn passes to its condition await;
   * timeToWaitStr starts as null, so the parse branch is skipped and 20 is returned.
   */
  protected long getMaximumSSLHandshakeWaitTime() {
    long timeToWait = 20;
    String timeToWaitStr = null;
    if (timeToWaitStr != null) {
      try {
        // A string that does not parse as an int falls back to the default of 20.
        timeToWait = Integer.valueOf(timeToWaitStr).intValue();
      } catch (NumberFormatException nfe) {
        timeToWait = 20;
      }
    }
    return timeToWait;
  }

  /**
   * Loads xmpp.properties through the class loader of SSLRepertoire. A missing resource yields an
   * empty Properties object that is still cached, so later lookups return null values instead of
   * failing. If load throws IOException, the cache stays null and this call returns null; the next
   * call tries again.
   */
  public static Properties getProperties() {
    if (properties == null) {
      try {
        InputStream inputStream = null;

        Properties tempProperties = new Properties();

        ClassLoader classLoader = SSLRepertoire.class.getClassLoader();
        inputStream = classLoader.getResourceAsStream("xmpp.properties");
        if (inputStream != null) {
          tempProperties.load(inputStream);
        }
        // Assigned only after loading has finished, so an IOException leaves the cache unset for a
        // retry.
        properties = tempProperties;
      } catch (IOException e) {
      }
    }
    return properties;
  }

  /**
   * Any value of WAS_HOME, including an empty one, counts as running inside the application
   * server; only an unset variable returns false.
   */
  public static boolean isRunningInsideWAS() {
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "isRunningInsideWAS");
    }
    String was_home = System.getenv("WAS_HOME");
    boolean return_ = (was_home != null);
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "isRunningInsideWAS", return_);
    }
    return return_;
  }

  /**
   * Builds a context from an application server SSL configuration alias. The alias named by
   * WAS_SSL_CONFIG_NAME is tried first. If that key is absent or the alias does not exist,
   * NodeDefaultSSLSettings is used, and SSLException is thrown if that alias is missing too.
   * isInbound chooses the com.ibm.ssl.direction value that is passed with the alias's properties.
   */
  protected SSLContext getWebShpereSSLContext(boolean isInbound) throws SSLException {
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "getWebShpereSSLContext");
    }
    SSLContext result = null;
    String configName = null;
    boolean foundSSLConfig = false;

    // Get JSSE Helper
    JSSEHelper jsseHelper = JSSEHelper.getInstance();

    // 1. Try to get configuration name from xmpp.properties
    configName = getProperties().getProperty("WAS_SSL_CONFIG_NAME");

    if (null != configName) {
      if (logger.isLoggable(Level.FINE)) {
        logger.logp(Level.FINE, className, "getWebShpereSSLContext",
                    "Looking for SSL configuration:  " + configName);
      }
      foundSSLConfig = jsseHelper.doesSSLConfigExist(configName);
    }

    // Reached both when no alias was configured and when the configured alias was not found.
    if (!foundSSLConfig) {
      configName = "NodeDefaultSSLSettings";
      if (logger.isLoggable(Level.FINE)) {
        logger.logp(Level.FINE, className, "getWebShpereSSLContext",
                    "Looking for SSL configuration:  " + configName);
      }
      if (!jsseHelper.doesSSLConfigExist(configName)) {
        throw new SSLException("couldn't find WAS6.1 SSL configuration alias");
      }
    }
    if (logger.isLoggable(Level.FINE)) {
      logger.logp(Level.FINE, className, "getWebShpereSSLContext",
                  "Found SSL configuration:  " + configName);
    }

    // Create SSL configuration
    HashMap JSSEHelperProps = new HashMap();
    if (isInbound) {
      JSSEHelperProps.put("com.ibm.ssl.direction", "inbound");
    } else {
      JSSEHelperProps.put("com.ibm.ssl.direction", "outbound");
    }

    // Load the ssl properties into an ssl configuration
    Properties sslProps = jsseHelper.getProperties(configName);

    result = jsseHelper.getSSLContext(JSSEHelperProps, sslProps);

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "getWebShpereSSLContext", result);
    }
    return result;
  }

  /**
   * Inside WAS the server configuration is tried first. An SSLException from that path is logged,
   * and the method carries on to the file-based path, so a missing alias still yields a context if
   * the SSLRepertoire files are usable. Exceptions from the file-based path propagate to the
   * caller.
   */
  public SSLContext getSSLContext(boolean isInbound) throws KeyStoreException, NoSuchAlgorithmException,
                                                            CertificateException,
                                                            IOException,
                                                            UnrecoverableKeyException,
                                                            KeyManagementException,
                                                            NoSuchProviderException {
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "getSSLContext");
    }

    // 1. See if we are running within WAS
    if (isRunningInsideWAS()) {
      // Try to get SSL configuration from WAS
      try {
        return getWebShpereSSLContext(isInbound);
      } catch (SSLException sslEx) {
        logger.logp(Level.SEVERE, className, "getSSLContext", sslEx.getMessage(), sslEx);
        logger.logp(Level.SEVERE, className, "getSSLContext",
                    "Failed getting WAS SSL context.  Trying to create SSL context directly");
      }
    }

    // 2. Create SSL context directly
    SSLRepertoire contextRepertoire = SSLRepertoire.createSSLRepertoire();

    // The protocol, manager algorithm names, store types, providers, file paths and passwords all
    // come from the single SSLRepertoire instance.
    SSLContext context = SSLContext.getInstance(contextRepertoire.getProtocol(), contextRepertoire.getContextProvider());

    KeyManagerFactory kmf = null;
    kmf = KeyManagerFactory.getInstance(contextRepertoire.getKeyManagerName(), contextRepertoire.getContextProvider());

    KeyStore keyStore = null;
    keyStore = KeyStore.getInstance(contextRepertoire.getKeyStoreType(), contextRepertoire.getKeyStoreProvider());
    FileInputStream keyStoreFile = new FileInputStream(contextRepertoire.getKeyStoreFile());
    // Closing in finally releases the file handle even when load fails, for example on a wrong
    // password or a corrupt file; the exception still propagates.
    try {
      // A null password is passed as null rather than calling toCharArray on it.
      keyStore.load(keyStoreFile, contextRepertoire.getKeyStorePassword() == null ? null
                                                                                  : contextRepertoire.getKeyStorePassword().toCharArray());
    } finally {
      keyStoreFile.close();
    }

    // The same password is used to recover the private keys, so every key entry must share the key
    // store's password.
    kmf.init(keyStore, contextRepertoire.getKeyStorePassword() == null ? null
                                                                       : contextRepertoire.getKeyStorePassword().toCharArray());
    if (logger.isLoggable(Level.FINE)) {
      logger.logp(Level.FINE, className, "getSSLContext", "initiated KeyStore");
    }

    // initialize trust store
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(contextRepertoire.getTrustManagerName(), contextRepertoire.getContextProvider());
    KeyStore trustStore = KeyStore.getInstance(contextRepertoire.getTrustStoreType(), contextRepertoire.getTrustStoreProvider());
    FileInputStream trustStoreFile = new FileInputStream(contextRepertoire.getTrustStoreFile());
    try {
      trustStore.load(trustStoreFile, contextRepertoire.getTrustStorePassword() == null ? null
                                                                                        : contextRepertoire.getTrustStorePassword().toCharArray());
    } finally {
      trustStoreFile.close();
    }
    // Trust store entries need no password, so only the loaded store is passed.
    tmf.init(trustStore);
    if (logger.isLoggable(Level.FINE)) {
      logger.logp(Level.FINE, className, "getSSLContext", "initiated TrustStore");
    }
    logger.logp(Level.INFO, className, "getSSLContext", "Key store and trust store are initialized.");
    // A null SecureRandom lets the provider choose its default randomness source.
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "getSSLContext", context);
    }
    return context;
  }

  /**
   * The reader must be positioned just after the error start tag. An element other than
   * STREAM_ERROR returns at once without reading anything. Inside the error element, each
   * xmpp-streams condition name and any text child's content is logged. Elements in other
   * namespaces, and their contents, are passed over one event at a time.
   */
  protected void receiveStreamError(XMLReader reader,
                                StartElement streamError) throws SAXException {
    if (logger.isLoggable(Level.FINER)) {
      logger.entering(className, "receiveStreamError");
    }

    if (!streamError.getName().equals(STREAM_ERROR)) {
      return;
    }

    QName name;
    boolean finish = false;
    // A continue inside a do-while jumps to the loop test, so finish is checked again after each
    // handled element.
    do {
      XMLEvent event = reader.nextEvent();
      if (event.isStartElement()) {
        name = ((StartElement) event).getName();
        if (name.getNamespaceURI().equals("urn:ietf:params:xml:ns:xmpp-streams")) {
          String artifact = name.getLocalPart();
          if (!artifact.equals("text")) {
            if (logger.isLoggable(Level.FINER)) {
              logger.logp(Level.FINER, className, "receiveStreamError",
                          "info.stream.error.text", new String[] { artifact });
            }
            continue;
          }
          // Joins consecutive character events, which a parser may deliver as several pieces of
          // one text node. The first non-character event, normally the text end tag, is consumed
          // and dropped.
          event = reader.nextEvent();
          StringBuffer text = new StringBuffer();
          while (event.isCharacters()) {
            text.append(((Characters) event).getData());
            event = reader.nextEvent();
          }
          String errorText = text.toString();
          if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, className, "receiveStreamError", "info.stream.error",
                        new String[] { errorText });
          }
          continue;
        }
      } else if (event.isEndElement()) {
        // Only the end of the error element stops the loop; end tags of nested elements leave
        // finish false.
        finish = ((EndElement) event).getName().equals(STREAM_ERROR);
      }
    } while (!finish);

    if (logger.isLoggable(Level.FINER)) {
      logger.exiting(className, "receiveStreamError");
    }

  }

}
