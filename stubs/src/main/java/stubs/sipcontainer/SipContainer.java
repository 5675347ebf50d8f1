// Stand-in for a SIP servlet container (the application server's SIP container): loads the SIP
// application described by WEB-INF/sip.xml, hands its servlet the SipFactory through the servlet
// context, and carries its requests and responses over a real SIP stack (JAIN SIP reference
// implementation) on a UDP and a TCP listening point. No session replication, no application
// router, no proxying: one application, user-agent behaviour only.
package stubs.sipcontainer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipSession;
import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionState;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class SipContainer implements SipListener {
	private static final Logger LOG = Logger.getLogger(SipContainer.class.getName());
	private static volatile SipContainer s_running;

	final String host;
	final int port;
	/** Default application-session lifetime in minutes (sip.xml session-timeout). */
	int sessionTimeout = 3;
	/** Length of a session-timer minute in milliseconds (system property sip.minute.ms). */
	final long minuteMillis = Long.getLong("sip.minute.ms", 60000L);
	/** Transaction timer T1 in milliseconds (system property sip.t1.ms); a transaction times out after 64 T1. */
	private final int t1 = Integer.getInteger("sip.t1.ms", 500);

	final Map<String, Sess> sessions = new ConcurrentHashMap<String, Sess>();
	final Map<String, AppSess> appSessions = new ConcurrentHashMap<String, AppSess>();
	final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "sip-container-timers");
			t.setDaemon(true);
			return t;
		}
	});
	final Factory factory = new Factory(this);
	private final List<Object> listeners = new ArrayList<Object>();
	private final Map<String, Object> contextAttributes = new ConcurrentHashMap<String, Object>();
	private SipServlet servlet;

	private SipStack stack;
	SipProvider provider;
	HeaderFactory headers;
	AddressFactory addresses;
	MessageFactory messages;

	private SipContainer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Starts the container on host:port (UDP and TCP) with the SIP application of WEB-INF/sip.xml
	 * on the class path; the running container is kept for {@link #running()}.
	 */
	public static synchronized SipContainer start(String host, int port) throws Exception {
		SipContainer c = new SipContainer(host, port);
		c.startStack();
		c.deploy();
		s_running = c;
		return c;
	}

	public static SipContainer running() {
		return s_running;
	}

	/** The host program: starts the container, then runs the main class named by args[0] with the rest. */
	public static void main(String[] args) throws Exception {
		if (System.getProperty("was.install.root") == null) {
			System.setProperty("was.install.root", new java.io.File("").getAbsolutePath()); // this program's folder
		}
		start(System.getProperty("sip.host", "127.0.0.1"), Integer.getInteger("sip.port", 5060));
		LOG.info("SIP container listening on " + System.getProperty("sip.host", "127.0.0.1") + ":"
				+ Integer.getInteger("sip.port", 5060));
		if (args.length > 0) {
			Class.forName(args[0]).getMethod("main", String[].class)
					.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
		}
	}

	public javax.servlet.sip.SipFactory getSipFactory() {
		return factory.proxy;
	}

	public int getPort() {
		return port;
	}

	public synchronized void stop() {
		if (servlet != null) {
			servlet.destroy();
		}
		for (AppSess a : new ArrayList<AppSess>(appSessions.values())) {
			if (a.isValid()) {
				try {
					a.invalidate();
				} catch (IllegalStateException e) {
					// already going
				}
			}
		}
		stack.stop();
		timers.shutdownNow();
		if (s_running == this) {
			s_running = null;
		}
	}

	private void startStack() throws Exception {
		javax.sip.SipFactory f = javax.sip.SipFactory.getInstance();
		f.setPathName("gov.nist");
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", "sip-container-" + port);
		p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
		p.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "true");
		p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "8");
		p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", System.getProperty("sip.trace", "0"));
		stack = f.createSipStack(p);
		headers = f.createHeaderFactory();
		addresses = f.createAddressFactory();
		messages = f.createMessageFactory();
		ListeningPoint udp = stack.createListeningPoint(host, port, ListeningPoint.UDP);
		ListeningPoint tcp = stack.createListeningPoint(host, port, ListeningPoint.TCP);
		provider = stack.createSipProvider(udp);
		provider.addListeningPoint(tcp);
		provider.addSipListener(this);
		stack.start();
	}

	/** Reads WEB-INF/sip.xml: the servlet, the listeners and the session timeout. */
	private void deploy() throws Exception {
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("WEB-INF/sip.xml");
		if (in == null) {
			LOG.warning("no WEB-INF/sip.xml on the class path: no SIP application deployed");
			return;
		}
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		String timeout = text(doc, "session-timeout");
		if (timeout != null) {
			sessionTimeout = Integer.parseInt(timeout);
		}
		NodeList classes = doc.getElementsByTagName("listener-class");
		for (int i = 0; i < classes.getLength(); i++) {
			listeners.add(Class.forName(classes.item(i).getTextContent().trim()).newInstance());
		}
		// Only the first servlet-class and servlet-name in the file count, and every request and
		// response goes to that one servlet, while a real container loads every servlet declared
		// and picks one by the main-servlet or servlet-mapping rules.
		String servletClass = text(doc, "servlet-class");
		if (servletClass == null) {
			return;
		}
		contextAttributes.put(SipServlet.SIP_FACTORY, factory.proxy);
		// Each ServletContext method not handled below returns null, unlike a real context;
		// through a dynamic proxy a method with a primitive return type, such as getMajorVersion,
		// then throws NullPointerException.
		final ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ServletContext.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] a) {
						String n = m.getName();
						if (n.equals("getAttribute")) {
							return contextAttributes.get(a[0]);
						} else if (n.equals("setAttribute")) {
							contextAttributes.put((String) a[0], a[1]);
						} else if (n.equals("removeAttribute")) {
							contextAttributes.remove(a[0]);
						} else if (n.equals("getAttributeNames")) {
							return Collections.enumeration(contextAttributes.keySet());
						} else if (n.equals("log")) {
							LOG.log(Level.INFO, String.valueOf(a[0]), a.length > 1 ? (Throwable) a[1] : null);
						} else if (n.equals("getInitParameterNames")) {
							return Collections.emptyEnumeration();
						} else if (n.equals("toString")) {
							return "SipContainer context";
						} else if (n.equals("hashCode")) {
							return System.identityHashCode(proxy);
						} else if (n.equals("equals")) {
							return proxy == a[0];
						}
						return null;
					}
				});
		final String servletName = text(doc, "servlet-name");
		servlet = (SipServlet) Class.forName(servletClass).newInstance();
		servlet.init(new ServletConfig() {
			public String getServletName() {
				return servletName;
			}

			public ServletContext getServletContext() {
				return context;
			}

			// Always null: init-param entries in sip.xml are not read, whereas a real container
			// hands them to the servlet.
			public String getInitParameter(String name) {
				return null;
			}

			public Enumeration<String> getInitParameterNames() {
				return Collections.emptyEnumeration();
			}
		});
	}

	private static String text(Document doc, String tag) {
		NodeList l = doc.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	@SuppressWarnings("unchecked")
	<T> List<T> listeners(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Object l : listeners) {
			if (type.isInstance(l)) {
				result.add((T) l);
			}
		}
		return result;
	}

	void log(String what, Throwable t) {
		LOG.log(Level.WARNING, what, t);
	}

	static String newTag() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	AppSess newAppSession() {
		AppSess a = new AppSess(this);
		appSessions.put(a.getId(), a);
		return a;
	}

	/** A request without Via; the Via is set when it is sent. */
	Request newRequest(String method, javax.sip.address.URI target, String callId, long cseq,
			javax.sip.address.Address from, String fromTag, javax.sip.address.Address to, String toTag) {
		try {
			FromHeader fromHeader = headers.createFromHeader((javax.sip.address.Address) from.clone(), fromTag);
			ToHeader toHeader = headers.createToHeader((javax.sip.address.Address) to.clone(), toTag);
			List<ViaHeader> via = new ArrayList<ViaHeader>();
			via.add(headers.createViaHeader(host, port, ListeningPoint.UDP, null));
			Request r = messages.createRequest((javax.sip.address.URI) target.clone(), method,
					headers.createCallIdHeader(callId), headers.createCSeqHeader(cseq, method), fromHeader, toHeader,
					via, headers.createMaxForwardsHeader(70));
			r.removeHeader(ViaHeader.NAME);
			return r;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private ContactHeader contact(javax.sip.address.URI of, String transport) throws ParseException {
		String user = of instanceof javax.sip.address.SipURI ? ((javax.sip.address.SipURI) of).getUser() : null;
		javax.sip.address.SipURI uri = addresses.createSipURI(user, host);
		uri.setPort(port);
		uri.setTransportParam(transport.toLowerCase());
		return headers.createContactHeader(addresses.createAddress(uri));
	}

	private static boolean dialogCreating(String method) {
		return "INVITE".equals(method) || "SUBSCRIBE".equals(method);
	}

	Resp createResponse(Req req, int status, String reason) {
		try {
			Response r = messages.createResponse(status, req.request);
			if (reason != null) {
				r.setReasonPhrase(reason);
			}
			ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
			if (status > 100 && to.getTag() == null) {
				to.setTag(req.session.localTag);
			}
			if (status >= 200 && status < 300 && dialogCreating(req.getMethod())) {
				r.setHeader(contact(to.getAddress().getURI(), req.transport == null ? "udp" : req.transport));
			}
			if (status >= 200 && status < 300 && "SUBSCRIBE".equals(req.getMethod()) && req.request.getExpires() != null) {
				// a 2xx to SUBSCRIBE must state the expiry; the application may set another
				r.setExpires((javax.sip.header.ExpiresHeader) req.request.getExpires().clone());
			}
			return new Resp(req, r);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	Req createAck(Resp resp) {
		Req invite = resp.request;
		Sess s = invite.session;
		javax.sip.address.URI target = s.remoteTarget != null ? s.remoteTarget : invite.request.getRequestURI();
		Request ack = newRequest(Request.ACK, target, s.callId,
				((CSeqHeader) resp.response.getHeader(CSeqHeader.NAME)).getSeqNumber(), s.localParty, s.localTag,
				s.remoteParty, ((ToHeader) resp.response.getHeader(ToHeader.NAME)).getTag());
		// Route headers are copied from the INVITE rather than built from the Record-Route of the
		// 2xx, so the ACK does not follow the dialog's route set as a real container's does.
		for (java.util.ListIterator<?> it = invite.request.getHeaders(RouteHeader.NAME); it.hasNext();) {
			try {
				ack.addLast((RouteHeader) ((RouteHeader) it.next()).clone());
			} catch (SipException e) {
				throw new IllegalStateException(e);
			}
		}
		return new Req(s, ack, null);
	}

	/** Sends a request: statelessly for ACK, else through a new client transaction. */
	void send(Req req) throws IOException {
		Request r = req.request;
		try {
			RouteHeader route = (RouteHeader) r.getHeader(RouteHeader.NAME);
			javax.sip.address.URI next = route != null ? route.getAddress().getURI() : r.getRequestURI();
			String transport = next instanceof javax.sip.address.SipURI
					&& ((javax.sip.address.SipURI) next).getTransportParam() != null
							? ((javax.sip.address.SipURI) next).getTransportParam().toUpperCase() : ListeningPoint.UDP;
			if (!ListeningPoint.TCP.equals(transport)) {
				transport = ListeningPoint.UDP;
			}
			r.removeHeader(ViaHeader.NAME);
			r.addHeader(headers.createViaHeader(host, port, transport, "z9hG4bK" + UUID.randomUUID().toString().replace("-", "")));
			if (r.getHeader(ContactHeader.NAME) == null && (dialogCreating(r.getMethod()) || "NOTIFY".equals(r.getMethod()))) {
				r.setHeader(contact(((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI(), transport));
			}
			if (Request.ACK.equals(r.getMethod())) {
				provider.sendRequest(r);
				return;
			}
			ClientTransaction ct = provider.getNewClientTransaction(r);
			ct.setRetransmitTimer(t1);
			ct.setApplicationData(req);
			req.clientTransaction = ct;
			ct.sendRequest();
		} catch (SipException e) {
			throw new IOException(e.getMessage(), e);
		} catch (ParseException e) {
			throw new IOException(e.getMessage(), e);
		} catch (javax.sip.InvalidArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	void send(Resp resp) throws IOException {
		Req req = resp.request;
		try {
			req.serverTransaction.sendResponse(resp.response);
		} catch (SipException e) {
			throw new IOException(e.getMessage(), e);
		} catch (javax.sip.InvalidArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
		int status = resp.getStatus();
		if (status >= 200 && status < 300 && dialogCreating(req.getMethod())) {
			req.session.state = SipSession.State.CONFIRMED;
		}
		if (status >= 200 && req.session.pendingInvite == req) {
			req.session.pendingInvite = null;
		}
	}

	private void dispatch(Object request, Object response) {
		if (servlet == null) {
			return;
		}
		try {
			servlet.service((javax.servlet.ServletRequest) request, (javax.servlet.ServletResponse) response);
		} catch (Exception e) {
			log("SIP application failed", e);
			// an incoming request that is not answered yet gets a 500, as a servlet container does
			Req req = (Req) Wrap.impl(request);
			TransactionState state = req == null || req.serverTransaction == null ? TransactionState.TERMINATED
					: req.serverTransaction.getState();
			if (state == null || state == TransactionState.TRYING || state == TransactionState.PROCEEDING) {
				try {
					send(createResponse(req, Response.SERVER_INTERNAL_ERROR, null));
				} catch (Exception e2) {
					log("could not answer " + req.getMethod(), e2);
				}
			}
		}
	}

	private static String transportOf(javax.sip.message.Message m) {
		ViaHeader via = (ViaHeader) m.getHeader(ViaHeader.NAME);
		return via == null ? null : via.getTransport().toUpperCase();
	}

	/** The Contact of a message, as a target with the transport it came on. */
	private javax.sip.address.URI target(javax.sip.message.Message m, String transport) {
		ContactHeader c = (ContactHeader) m.getHeader(ContactHeader.NAME);
		if (c == null || !(c.getAddress().getURI() instanceof javax.sip.address.SipURI)) {
			return null;
		}
		javax.sip.address.SipURI uri = (javax.sip.address.SipURI) c.getAddress().getURI().clone();
		try {
			if (uri.getTransportParam() == null && !ListeningPoint.UDP.equals(transport)) {
				uri.setTransportParam(transport.toLowerCase());
			}
		} catch (ParseException e) {
			// keep it as it came
		}
		return uri;
	}

	public void processRequest(RequestEvent event) {
		Request r = event.getRequest();
		String method = r.getMethod();
		ServerTransaction st = event.getServerTransaction();
		try {
			if (st == null && !Request.ACK.equals(method)) {
				st = provider.getNewServerTransaction(r);
			}
		} catch (TransactionAlreadyExistsException e) {
			return;
		} catch (SipException e) {
			log("no server transaction for " + method, e);
			return;
		}
		String callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
		FromHeader from = (FromHeader) r.getHeader(FromHeader.NAME);
		ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
		String transport = transportOf(r);
		Sess s = to.getTag() == null ? null : sessions.get(Sess.key(callId, to.getTag()));
		if (Request.CANCEL.equals(method)) {
			s = cancelled(callId, from.getTag());
			reply(st, r, Response.OK);
			if (s == null) {
				return;
			}
			if (s.pendingInvite != null) {
				reply(s.pendingInvite.serverTransaction, s.pendingInvite.request, Response.REQUEST_TERMINATED);
				s.pendingInvite = null;
			}
			st = null;
		} else if (s == null && to.getTag() != null) {
			reply(st, r, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
			return;
		} else if (s == null) {
			s = new Sess(newAppSession(), callId, newTag(), to.getAddress(), from.getAddress(), from.getTag());
			s.remoteTarget = target(r, transport);
		} else {
			if (s.remoteTag == null) {
				s.remoteTag = from.getTag();
				s.state = SipSession.State.CONFIRMED;
			}
			javax.sip.address.URI t = target(r, transport);
			if (t != null) {
				s.remoteTarget = t;
			}
		}
		Req req = new Req(s, r, st);
		req.transport = transport;
		if (Request.INVITE.equals(method)) {
			s.pendingInvite = req;
		}
		dispatch(req.proxy, null);
	}

	private Sess cancelled(String callId, String fromTag) {
		for (Sess s : sessions.values()) {
			if (s.callId.equals(callId) && fromTag != null && fromTag.equals(s.remoteTag)) {
				return s;
			}
		}
		return null;
	}

	private void reply(ServerTransaction st, Request r, int status) {
		try {
			Response resp = messages.createResponse(status, r);
			st.sendResponse(resp);
		} catch (Exception e) {
			log("could not answer " + r.getMethod(), e);
		}
	}

	public void processResponse(ResponseEvent event) {
		ClientTransaction ct = event.getClientTransaction();
		Response r = event.getResponse();
		if (ct == null || !(ct.getApplicationData() instanceof Req) || r.getStatusCode() == Response.TRYING) {
			return;
		}
		deliver((Req) ct.getApplicationData(), r);
	}

	private void deliver(Req req, Response r) {
		Sess s = req.session;
		int status = r.getStatusCode();
		String tag = ((ToHeader) r.getHeader(ToHeader.NAME)).getTag();
		if (dialogCreating(req.getMethod()) && status < 300 && tag != null) {
			if (s.remoteTag == null) {
				s.remoteTag = tag;
				s.remoteParty = ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress();
			}
			javax.sip.address.URI t = target(r, transportOf(r));
			if (t != null) {
				s.remoteTarget = t;
			}
			s.state = status < 200 ? SipSession.State.EARLY : SipSession.State.CONFIRMED;
		}
		Resp resp = new Resp(req, r);
		resp.transport = transportOf(r);
		dispatch(null, resp.proxy);
	}

	public void processTimeout(TimeoutEvent event) {
		if (event.isServerTransaction()) {
			return;
		}
		ClientTransaction ct = event.getClientTransaction();
		if (ct.getApplicationData() instanceof Req) {
			try {
				deliver((Req) ct.getApplicationData(), messages.createResponse(Response.REQUEST_TIMEOUT, ct.getRequest()));
			} catch (ParseException e) {
				log("timeout", e);
			}
		}
	}

	public void processIOException(IOExceptionEvent event) {
		LOG.fine("SIP transport error towards " + event.getHost() + ":" + event.getPort() + "/" + event.getTransport());
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
