/*
 * Stand-in for the XMPP proxy server of an application-server cluster (the cluster's other program, which holds the
 * links to the XMPP domains): it listens on its internal port for the gateway cluster members, takes each member's
 * registration (its <appserver> element), tells the member on the member's internal port that the XMPP community is
 * connected, and prints every stanza the member sends it. It links to no XMPP domain itself.
 *
 *   java -cp target/classes stubs.xmppproxy.XMPPProxy <internal port> <XMPP community>
 */
package stubs.xmppproxy;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.namespace.QName;

public class XMPPProxy {

	public static void main(String[] args) throws Exception {
		final String community = args[1];
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress());
		System.out.println("XMPP proxy on " + server.getLocalSocketAddress() + ", community " + community);
		while (true) {
			final Socket member = server.accept();
			new Thread("member " + member.getPort()) {
				public void run() {
					try {
						serve(member, community);
					} catch (Exception e) {
						System.out.println(getName() + ": " + e);
					}
				}
			}.start();
		}
	}

	/** Reads the member's stream: each element under the stream element is printed; on the registration, the member is told that the community is connected. */
	static void serve(Socket member, String community) throws Exception {
		XMLEventReader in = XMLInputFactory.newInstance().createXMLEventReader(member.getInputStream());
		String name = "member " + member.getPort();
		Socket toMember = null;
		StringWriter text = null;
		XMLEventWriter out = null;
		int depth = 0;
		try {
			while (in.hasNext()) {
				XMLEvent e = in.nextEvent();
				if (e.isStartElement() && ++depth == 2) {
					text = new StringWriter();
					out = XMLOutputFactory.newInstance().createXMLEventWriter(text);
				}
				if (out != null) out.add(e);
				if (e.isStartElement() && depth == 2 && ((StartElement) e).getName().getLocalPart().equals("appserver")) {
					StartElement a = (StartElement) e;
					name = value(a, "nodeName") + "/" + value(a, "server");
					String host = value(a, "host");
					if (host == null || host.equals("*")) host = "127.0.0.1";
					System.out.println(name + " registered, internal port " + host + ":" + value(a, "port"));
					toMember = new Socket(host, Integer.parseInt(value(a, "port")));
					OutputStream o = toMember.getOutputStream();
					o.write(("<stream:stream xmlns:stream='http://etherx.jabber.org/streams' xmlns='jabber:server'>"
							+ "<CommunityConnected name='" + community + "'/>").getBytes(StandardCharsets.UTF_8));
					o.flush();
					System.out.println("to " + name + ": community " + community + " connected");
				}
				if (e.isEndElement() && depth-- == 2) {
					out.close();
					System.out.println("from " + name + ": " + text);
					out = null;
				}
			}
		} catch (XMLStreamException e) {
			// the member's link ended inside its stream
		}
		System.out.println(name + " closed its link");
		member.close();
		if (toMember != null) toMember.close();
	}

	private static String value(StartElement e, String attribute) {
		javax.xml.stream.events.Attribute a = e.getAttributeByName(new QName(attribute));
		return a == null ? null : a.getValue();
	}
}
