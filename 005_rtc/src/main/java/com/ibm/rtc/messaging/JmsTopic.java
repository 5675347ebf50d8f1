/*
 * Publishes to and receives from one JMS topic found through JNDI. The connection, the sending
 * session, the producer, the consumer session and the consumer are built lazily by the private
 * getters on first use. reset() closes them and nulls each field, so the next use rebuilds it.
 * Outgoing messages come from getEmptyMapMessage, can be tagged by setCallerInformation, and go
 * out through send, which retries and resets on failure. addListener starts the connection and one
 * worker thread that blocks in receive() and hands each message to the listener; reset() stops
 * that worker through the shared running flag.
 */
package com.ibm.rtc.messaging;

import java.security.Principal;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JmsTopic {
    /**
     * Upper bound in milliseconds that reset() waits for the worker thread to end before it drops
     * the thread reference.
     */
    protected static final long JOIN_WAIT_TIME = 5000;

    /**
     * Pause in milliseconds of the worker thread after a failed receive.
     */
    protected static final long RETRY_WAIT_TIME = 1000;

    /**
     * With both limits at 4, send() resets after 5 failures in a row and rethrows on the fifth
     * reset, so one message gets at most 25 attempts before the exception escapes.
     */
    private static final int MAX_RESETS = 4;
    private static final int MAX_RETRIES = 4;
    
    private final ConnectionFactory connectionFactory;
    private final Destination destination;
    
    private Connection connection = null;
    private Session session = null; // can only be used in a single thread environment;
    private MessageProducer producer = null;
    private MessageConsumer consumer = null;
    private Session consumerSession = null; // used only by the worker thread for receiving
    private Thread workerThread = null;
    /**
     * Read only when the consumer is built, so a new value set by addListener takes effect only
     * once reset() has cleared the existing consumer.
     */
    private String messageSelector = null;
    /**
     * Shared with the worker thread: addListener sets it when it starts a new worker, and reset()
     * clears it so the receive loop stops.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private String connectionFactoryName = null;
    private String topicDestinationName = null;
    
    private static Logger logger = Logger.getLogger(JmsTopic.class.getName());

    public JmsTopic(String connectionFactoryName, String topicDestinationName) throws NamingException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(getClass().getName(), "JmsTopic", new Object[] { connectionFactoryName,
                    topicDestinationName });
        }

        // Both objects are looked up once here; a missing name throws NamingException to the
        // caller, and no JMS resource is opened until first use.
        InitialContext ctx = new InitialContext();

        this.connectionFactoryName = connectionFactoryName;
        connectionFactory = (ConnectionFactory) ctx.lookup(connectionFactoryName);

        this.topicDestinationName = topicDestinationName;
        destination = (Destination) ctx.lookup(topicDestinationName);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(getClass().getName(), "JmsTopic", new Object[] { connectionFactoryName,
                    topicDestinationName });
        }
    }

    /**
     * Get an empty JMS MapMessage from the session of this JMS topic.
     * 
     * @throws JMSException
     */
    public synchronized MapMessage getEmptyMapMessage() throws JMSException {
        // Uses the sending session, the one the producer is built on; the method lock keeps it
        // away from a concurrent send().
        return getSession().createMapMessage();
    }

    /**
     * Starts the connection and, if not yet running, a worker thread that calls
     * <code>listener.onMessage(JMS_MESSAGE)</code> for each received message.
     * 
     * @param messageSelector
     * @param messageListener
     * @throws JMSException
     */
    public synchronized void addListener(String messageSelector, final MessageListener messageListener)
            throws JMSException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(getClass().getName(), "addListener");
        }

        this.messageSelector = messageSelector;

        // the connection has to be started, otherwise no messages come in
        getConnection().start();

        // Only the first call starts a worker. Later calls while it exists keep the listener the
        // worker was created with, and the worker's consumer keeps its old selector until reset().
        if (workerThread == null) {
            running.set(true);
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running.get()) {
                        try {
                            // getConsumer() returns before receive() blocks, so the worker waits
                            // here without holding this object's lock. reset() can therefore run,
                            // close the consumer and make receive() return null.
                            Message msg = getConsumer().receive();
                            if (msg != null) {
                                if (logger.isLoggable(Level.FINEST)) {
                                    logger.finest("RECIEVED connectionFactoryName[" + connectionFactoryName
                                            + "] topicDestinationName[" + topicDestinationName
                                            + "] msg[" + msg.toString() + "]");
                                }
                                messageListener.onMessage(msg);
                            } else {
                                logger.warning("Received a null message from JMS");
                            }

                        } catch (Throwable t) {
                            // a consumer that cannot be built or read (e.g. the broker is away) is
                            // tried again after a pause, not at once; after reset() the loop ends
                            if (running.get()) {
                                // Also reached when the listener itself throws, so a failing
                                // listener pauses the loop for RETRY_WAIT_TIME too; an interrupt
                                // during the pause ends the thread.
                                logger.log(Level.WARNING, "Receiving from JMS failed, retrying in " + RETRY_WAIT_TIME + " ms", t);
                                try {
                                    Thread.sleep(RETRY_WAIT_TIME);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                        }
                    }
                }
            });
            workerThread.start();
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(getClass().getName(), "addListener");
        }
    }

    /**
     * Sends the message, retrying on failure and resetting the JMS stack after too many retries.
     * 
     * @param message
     * @throws JMSException
     */
    public synchronized void send(Message message) throws JMSException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(getClass().getName(), "send");
        }
        
        // Trace with both limits at 4: failures 1 to 4 retry at once, and failure 5 raises
        // retryCount to 5, triggers reset 1 and sets retryCount back to 0. After 25 failures
        // resetCount is 5 and the last exception is thrown.
        int retryCount = 0;
        int resetCount = 0;
               
        boolean retry = false;
        do {
            String msgType = "";
            try {
                retry = false;
                // NON_PERSISTENT delivery with default priority and a time to live of 0, which JMS
                // treats as no expiry. There is no pause between attempts.
                getProducer().send(message, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY
                       , Message.DEFAULT_TIME_TO_LIVE);       
                
                // Logged only when the success follows a failure in the same reset round, because
                // each reset sets retryCount back to 0.
                if (retryCount > 0)
                    logger.warning("Reset[" + resetCount + "] Retry[" + retryCount + "] succeeded for[" + msgType + "]");
                
            } catch (JMSException e) {
                retry = true;
                retryCount++; 
                String exceptionMsg = e.getMessage();
                
                if (retryCount > MAX_RETRIES) {
                    logger.warning("Retry[" + retryCount + "] did not work, resetting JMS topic stack...");
                    // reset() also stops the receiving worker; a JMSException thrown by reset()
                    // itself leaves send() at once.
                    reset();
                    resetCount++;
                    retryCount = 0;
                    logger.warning("Reset finished ...");
                }
                
                if (resetCount > MAX_RESETS) {
                    logger.warning("Reset[" + resetCount + "] did not work, thowing exception ...");
                    throw e;
                }
            }
        } while(retry);       

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(getClass().getName(), "send");
        }
    }

    /**
     * @param smme
     * @param principal
     * @param displayName
     * @param mail
     * @throws JMSException
     */
    public void setCallerInformation(MapMessage smme, Principal principal, String displayName, String mail)
            throws JMSException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(JmsTopic.class.getName(), "setCallerInformation");
            if (principal != null) {
                logger.log(Level.FINEST,  "principal = [" + principal.getName() + "]");
            } else {
                logger.log(Level.FINEST, "principal = [" + null + "]");
            }

            logger.log(Level.FINEST, "displayName = [" + displayName + "]");
        }

        // Writes properties on the given message only, so no lock is taken. The names are the same
        // strings as MessageFactory's KEY_USER_MESSAGE, KEY_IS_ANONYMOUS, KEY_MAIL and
        // KEY_DISPLAY_NAME.
        smme.setBooleanProperty("userMessage", true);

        // A known principal makes the message non-anonymous and puts the principal's name under
        // mail. displayName is written only when there is no principal, and may then be null.
        if (principal != null) {

            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "isAnonymous = [false]");
                logger.log(Level.FINEST, "mail = [" + principal.getName() + "]");
            }

            smme.setBooleanProperty("isAnonymous", false);
            smme.setStringProperty("mail", principal.getName());
        } else {

            if (logger.isLoggable(Level.FINEST)) {
                logger.log(Level.FINEST, "isAnonymous = [true]");
                logger.log(Level.FINEST, "displayName = [" + displayName + "]");
            }

            smme.setBooleanProperty("isAnonymous", true);
            smme.setStringProperty("displayName", displayName);
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.exiting(JmsTopic.class.getName(), "setCallerInformation");
        }
    }

    /**
     * Not synchronized itself; its only caller is the synchronized send(), which guards the
     * sending session and the producer.
     */
    private MessageProducer getProducer() throws JMSException {
        if (producer == null) {
            producer = getSession().createProducer(destination);
        }
        return producer;
    }

    /**
     * Synchronized because the worker thread calls it while reset() may be nulling the same
     * fields. The consumer gets its own session because the worker blocks in receive() outside the
     * lock, while the sending session is used under it.
     */
    private synchronized MessageConsumer getConsumer() throws JMSException {
        if (consumer == null) {
            if (consumerSession == null) {
                consumerSession = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
            }
            // noLocal: messages published on this connection are not delivered back to it
            consumer = consumerSession.createConsumer(destination, messageSelector, true);
        }
        return consumer;
    }

    private Session getSession() throws JMSException {
        if (session == null) {
            session = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        }
        return session;
    }

    /**
     * Shared by both sessions. It is started only in addListener, which JMS needs before consumers
     * get messages but not for sending.
     */
    private Connection getConnection() throws JMSException {
        if (connection == null) {
            connection = connectionFactory.createConnection();
        }

        return connection;
    }

    /**
     * If any close() throws, the fields after it keep their old objects and the exception reaches
     * the caller. A send() that calls this mid-retry also stops the worker.
     */
    public synchronized void reset() throws JMSException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(getClass().getName(), "reset");
        }

        // Clears the running flag, then closes in order producer, consumer, consumer session,
        // session, connection, then waits for the worker; each field is nulled so the lazy
        // getters rebuild it.
        running.set(false);
        if (producer != null) {
            producer.close();
            producer = null;
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("JMS producer closed ...");
            }
        }
        if (consumer != null) {
            consumer.close();
            consumer = null;
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("JMS consumer closed ...");
            }
        }
        if (consumerSession != null) {
            consumerSession.close();
            consumerSession = null;
        }
        if (session != null) {
            session.close();
            session = null;

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("JMS session closed ...");
            }

        }
        if (connection != null) {
            connection.close();
            connection = null;
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("JMS connection closed ...");
            }
        }
        if (workerThread != null) {
            // The flag was cleared before the consumer was closed, so a worker unblocked from
            // receive() sees it and exits.
            try {
                // Waits up to JOIN_WAIT_TIME, and the reference is dropped even if the worker is
                // still alive, so a later addListener starts a new worker. When the wait is
                // interrupted, workerThread keeps its value.
                workerThread.join(JOIN_WAIT_TIME);
                workerThread = null;

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("JMS workerThread stopped ...");
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(getClass().getName(), "reset");
        }
    }
}
